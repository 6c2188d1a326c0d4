/*
 * Warn-level entry of a printer; leaving out tr passes null.
 */
package cn.allenex.log.api

interface IWarnPrinter {
    fun w(tag: String, msg: String, tr: Throwable? = null)
}
