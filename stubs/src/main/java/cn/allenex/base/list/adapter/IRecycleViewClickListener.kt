// Stand-in for the maker's base library (cn.allenex.base), which can't be had: only the members this project calls.
package cn.allenex.base.list.adapter

import android.view.View

interface IRecycleViewClickListener<T> {
    fun itemClick(adapter: BaseRecyclerViewAdapter<T, *>, view: View?, position: Int, target: T)
}
