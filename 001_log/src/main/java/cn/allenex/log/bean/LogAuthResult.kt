package cn.allenex.log.bean

/** The log server's answer to an authentication: the token sent with each post as "JWT <token>". */
data class LogAuthResult(val token: String?)
