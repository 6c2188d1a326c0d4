/*
 * Forwards each log call to Android's Log, turning the level into a platform priority and a
 * non-null throwable into extra text after the message.
 */
package cn.allenex.log.api

import android.util.Log

class ConsoleLogPrinter : ILogPrinter {
    override fun println(level: LogLevelEnum, tag: String, message: String, throwable: Throwable?) {
        Log.println(
            when (level) {
                LogLevelEnum.VERBOSE -> Log.VERBOSE
                LogLevelEnum.DEBUG -> Log.DEBUG
                LogLevelEnum.INFO -> Log.INFO
                LogLevelEnum.WARN -> Log.WARN
                LogLevelEnum.ERROR -> Log.ERROR
                LogLevelEnum.ASSERT -> Log.ASSERT
            }, tag, if (throwable == null) message else {
                "$message\n${throwable.message}\n${throwable.stackTraceToString()}"
            }
        )
    }
}
