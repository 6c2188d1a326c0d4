/*
 * Holds one global LogPrinter; reading logPrinter before initLogPrinter runs throws.
 */
@file:JvmName("LogPrinterKt")

package cn.allenex.log.api

private lateinit var _logPrinter: LogPrinter

val logPrinter: LogPrinter
    get() = _logPrinter

@Synchronized
fun initLogPrinter(logPrinter: LogPrinter = LogPrinter()) {
    _logPrinter = logPrinter
}
