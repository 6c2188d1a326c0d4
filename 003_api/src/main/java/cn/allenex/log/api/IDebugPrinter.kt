/*
 * Debug-level entry of a printer; leaving out tr passes null.
 */
package cn.allenex.log.api

interface IDebugPrinter {
    fun d(tag: String, msg: String, tr: Throwable? = null)
}
