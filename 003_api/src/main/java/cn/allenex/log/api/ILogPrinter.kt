package cn.allenex.log.api

@JvmField val EMPTY_STRING = ""

interface ILogPrinter  : IDebugPrinter,IInfoPrinter,
        IVerbosePrinter,IWarnPrinter,IErrorPrinter,IWTFPrinter,IAssertPrinter{
    fun getBasePrinter(): ILogPrinter? = null
    override fun v(tag: String, msg: String, tr: Throwable?) = println(LogLevelEnum.VERBOSE, tag, msg, tr)
    override fun d(tag: String, msg: String, tr: Throwable?) = println(LogLevelEnum.DEBUG, tag, msg, tr)
    override fun i(tag: String, msg: String, tr: Throwable?) = println(LogLevelEnum.INFO, tag, msg, tr)
    override fun w(tag: String, msg: String, tr: Throwable?) = println(LogLevelEnum.WARN, tag, msg, tr)
    override fun e(tag: String, msg: String, tr: Throwable?) = println(LogLevelEnum.ERROR, tag, msg, tr)
    override fun wtf(tag: String, msg: String, tr: Throwable?) = println(LogLevelEnum.ASSERT, tag, msg, tr)

    /**
     * Hands the line to the base printer's method for its level; without a base printer it is dropped.
     */
    fun println(level: LogLevelEnum, tag: String, message: String, throwable: Throwable?) {
        getBasePrinter()?.let { level.log(it, tag, message, throwable) }
    }

    fun log(level: Int, tag: String, message: String, throwable: Throwable?) {
        // Forwards all arguments unchanged to the base printer; without one, the priority is
        // mapped to its level and dispatched on this printer.
        val basePrinter = getBasePrinter()
        if (basePrinter != null) {
            basePrinter.log(level, tag, message, throwable)
        } else {
            LogLevelEnum.getLogLevelByPriority(level)?.log(this, tag, message, throwable)
        }
    }
}
