/*
 * Verbose-level entry of a printer; leaving out tr passes null.
 */
package cn.allenex.log.api

interface IVerbosePrinter {
    fun v(tag: String, msg: String, tr: Throwable? = null)
}
