package cn.allenex.log.api

enum class LogLevelEnum(val priority:Int,val levelName:String) {
    VERBOSE(android.util.Log.VERBOSE, "VERBOSE") {
        override fun log(log: ILogPrinter, tag: String, message: String, throwable: Throwable?) {
            log.v(tag, message,throwable)
        }
    },
    DEBUG(android.util.Log.DEBUG, "DEBUG") {
        override fun log(log: ILogPrinter, tag: String, message: String, throwable: Throwable?) {
            log.d(tag, message,throwable)
        }
    },
    INFO(android.util.Log.INFO, "INFO") {
        override fun log(log: ILogPrinter, tag: String, message: String, throwable: Throwable?) {
            log.i(tag, message,throwable)
        }
    },
    WARN(android.util.Log.WARN, "WARN") {
        override fun log(log: ILogPrinter, tag: String, message: String, throwable: Throwable?) {
            log.w(tag, message,throwable)
        }
    },
    ERROR(android.util.Log.ERROR, "ERROR") {
        override fun log(log: ILogPrinter, tag: String, message: String, throwable: Throwable?) {
            log.e(tag, message,throwable)
        }
    },
    /**
     * Uses the literal 7 rather than an android.util.Log constant, so getLogLevelByPriority must
     * use the same literal.
     */
    WHAT_TERRIBLE_FAILURE(7, "WTF") {
        override fun log(log: ILogPrinter, tag: String, message: String, throwable: Throwable?) {
            log.wtf(tag, message,throwable)
        }
    };

    /**
     * The base does nothing; every constant overrides it to call its matching printer method.
     */
    open fun log(log: ILogPrinter, tag: String, message: String, throwable: Throwable?) {}

    companion object {
         // Unknown priorities fall back to lle.
         fun getLogLevelByPriority(priority: Int, lle: LogLevelEnum?= DEBUG): LogLevelEnum? {
             // Passing lle = null makes unknown priorities return null; by default, priority 42
             // yields DEBUG.
             return when(priority){
                 android.util.Log.VERBOSE -> VERBOSE
                 android.util.Log.DEBUG -> DEBUG
                 android.util.Log.INFO -> INFO
                 android.util.Log.WARN -> WARN
                 android.util.Log.ERROR -> ERROR
                 // Must equal WHAT_TERRIBLE_FAILURE's priority, or that level cannot be mapped
                 // back from its number.
                 7 -> WHAT_TERRIBLE_FAILURE
                 else -> {lle}
             }
         }
    }
}
