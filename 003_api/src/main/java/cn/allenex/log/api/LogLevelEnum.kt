/*
 * Maps Android log priorities to levels, and each level calls the matching ILogPrinter method.
 * ILogPrinter.println uses an entry's log to dispatch a call to the base printer. ILogPrinter.log
 * first turns a raw priority into an entry through getLogLevelByPriority, then dispatches it.
 */
package cn.allenex.log.api

import android.util.Log

enum class LogLevelEnum(val priority: Int, val levelName: String) {
    VERBOSE(Log.VERBOSE, "VERBOSE") {
        override fun log(log: ILogPrinter, tag: String, message: String, throwable: Throwable?) {
            log.v(tag, message, throwable)
        }
    },
    DEBUG(Log.DEBUG, "DEBUG") {
        override fun log(log: ILogPrinter, tag: String, message: String, throwable: Throwable?) {
            log.d(tag, message, throwable)
        }
    },
    INFO(Log.INFO, "INFO") {
        override fun log(log: ILogPrinter, tag: String, message: String, throwable: Throwable?) {
            log.i(tag, message, throwable)
        }

    },
    WARN(Log.WARN, "WARN") {
        override fun log(log: ILogPrinter, tag: String, message: String, throwable: Throwable?) {
            log.w(tag, message, throwable)
        }
    },
    ERROR(Log.ERROR, "ERROR") {
        override fun log(log: ILogPrinter, tag: String, message: String, throwable: Throwable?) {
            log.e(tag, message, throwable)
        }
    },
    /**
     * levelName is "WTF" while the entry name is ASSERT, matching the wtf method this entry calls.
     */
    ASSERT(Log.ASSERT, "WTF") {
        override fun log(log: ILogPrinter, tag: String, message: String, throwable: Throwable?) {
            log.wtf(tag, message, throwable)
        }
    };

    // Each entry dispatches to its matching printer method.
    open fun log(log: ILogPrinter, tag: String, message: String, throwable: Throwable?) {

    }

    companion object {
        /**
         * Compares priority with each entry's Android constant. An unmatched value such as 0
         * returns lle, which is DEBUG by default, so ILogPrinter.log logs unknown priorities at
         * DEBUG; a caller passing null gets null instead.
         */
        fun getLogLevelByPriority(
            priority: Int,
            lle: LogLevelEnum? = DEBUG
        ): LogLevelEnum? {
            return when (priority) {
                VERBOSE.priority -> VERBOSE
                DEBUG.priority -> DEBUG
                INFO.priority -> INFO
                WARN.priority -> WARN
                ERROR.priority -> ERROR
                ASSERT.priority -> ASSERT
                else -> lle
            }
        }
    }
}
