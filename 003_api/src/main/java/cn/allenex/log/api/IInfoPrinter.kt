/*
 * Info-level entry of a printer; leaving out tr passes null.
 */
package cn.allenex.log.api

interface IInfoPrinter {
    fun i(tag: String, msg: String, tr: Throwable? = null)
}
