/*
 * Error-level entry of a printer; leaving out tr passes null.
 */
package cn.allenex.log.api

interface IErrorPrinter {
    fun e(tag: String, msg: String, tr: Throwable? = null)
}
