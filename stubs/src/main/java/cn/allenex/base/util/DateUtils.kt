// Stand-in for the maker's base library (cn.allenex.base), which can't be had: only the members this project calls.
package cn.allenex.base.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateUtils {
    /** Formats [millis] with the SimpleDateFormat [pattern] in the local time zone. */
    fun getFormatTime(millis: Long, pattern: String): String =
        SimpleDateFormat(pattern, Locale.getDefault()).format(Date(millis))
}
