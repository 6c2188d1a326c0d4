// Stand-in for the maker's base library (cn.allenex.base), which can't be had: only the members this project calls.
package cn.allenex.base.list.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView adapter over a list: each row inflates [layoutResId] and is handed to [getViewHolder].
 */
abstract class BaseRecyclerViewAdapter<T, VH : RecyclerView.ViewHolder>(
    private var data: List<T>,
    private val layoutResId: Int,
    protected val clickListener: IRecycleViewClickListener<T>? = null
) : RecyclerView.Adapter<VH>() {

    abstract fun getViewHolder(rootView: View): VH

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        getViewHolder(LayoutInflater.from(parent.context).inflate(layoutResId, parent, false))

    override fun getItemCount(): Int = data.size

    fun getItem(position: Int): T = data[position]

    fun setData(list: List<T>) {
        data = list
        notifyDataSetChanged()
    }
}
