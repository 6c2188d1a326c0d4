/*
 * Fans each log call out, in list order, to every held printer, by default a single console
 * printer.
 */
package cn.allenex.log.api

class LogPrinter(
    private val logPrinters: List<ILogPrinter> = listOf(ConsoleLogPrinter())
) : ILogPrinter {

    override fun println(level: LogLevelEnum, tag: String, message: String, throwable: Throwable?) {
        logPrinters.forEach {
            it.println(level, tag, message, throwable)
        }
    }

    fun <T> findLogPrinter(clazz: Class<T>): ILogPrinter? {
        return logPrinters.firstOrNull {
            // Matches the exact runtime class only, so subclasses of clazz are not found; returns
            // null when nothing matches.
            it.javaClass == clazz
        }
    }

    companion object {
    }
}
