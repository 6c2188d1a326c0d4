package cn.allenex.log.bean

/** The log server's answer to a post: both codes are 0 when the entry was taken. */
data class LogPostResult(val code: Int, val status_code: Int)
