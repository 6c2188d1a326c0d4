/*
 * Shows each log File as a row with its name and passes row taps to the click listener along with
 * the adapter, the view, the position and the file. Each row's holder comes from getViewHolder.
 */
package cn.allenex.log.local

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.allenex.base.list.adapter.BaseRecyclerViewAdapter
import cn.allenex.base.list.adapter.IRecycleViewClickListener
import java.io.File

class LogListAdapter(
    data: List<File> = emptyList(),
    clickListener: IRecycleViewClickListener<File>
) :
    BaseRecyclerViewAdapter<File, LogListAdapter.LogListVH>(
        data,
        R.layout.log_list_item_layout,
        clickListener
    ) {
    override fun onBindViewHolder(holder: LogListVH, position: Int) {
        val file = getItem(position)
        // The listener is replaced on every bind, so a recycled row reports the position and file
        // it was last bound to.
        holder.itemView.setOnClickListener {
            clickListener?.itemClick(this, it, position, file)
        }
        holder.text?.text = file.name
    }

    override fun getViewHolder(rootView: View): LogListVH {
        return LogListVH(rootView)
    }

    class LogListVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Nullable, so if the row layout has no tvLogName, the name is simply not shown.
         */
        val text: TextView? = itemView.findViewById(R.id.tvLogName)
    }
}
