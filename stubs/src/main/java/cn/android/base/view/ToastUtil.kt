// Stand-in for the maker's base library (cn.android.base), which can't be had: only the members this project calls.
package cn.android.base.view

import android.content.Context
import android.widget.Toast

object ToastUtil {
    fun toastShort(context: Context, text: String) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }
}
