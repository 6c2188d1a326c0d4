/*
 * Entry for lines logged at ASSERT; leaving out tr passes null.
 */
package cn.allenex.log.api

interface IWTFPrinter {
    fun wtf(tag: String, msg: String, tr: Throwable? = null)
}
