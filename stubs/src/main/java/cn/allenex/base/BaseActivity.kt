// Stand-in for the maker's base library (cn.allenex.base), which can't be had: only the members this project calls.
package cn.allenex.base

import android.app.Activity
import android.os.Bundle

/**
 * Sets the layout from [getActivityLayoutResId], then calls [initActivityView] and [initActivityData].
 */
abstract class BaseActivity : Activity() {
    abstract fun getActivityLayoutResId(): Int

    open fun initActivityView() {}

    open fun initActivityData() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getActivityLayoutResId())
        initActivityView()
        initActivityData()
    }
}
