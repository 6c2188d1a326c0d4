package cn.allenex.log.api

@JvmField val EMPTY_STRING = ""

interface ILogPrinter  : IDebugPrinter,IInfoPrinter,
        IVerbosePrinter,IWarnPrinter,IErrorPrinter,IWTFPrinter,IAssertPrinter{
    fun getBasePrinter(): ILogPrinter?
    fun log(level: Int, tag: String, message: String, throwable: Throwable?) {
        // Does nothing when getBasePrinter returns null; otherwise forwards all arguments
        // unchanged.
        getBasePrinter()?.log(level, tag, message, throwable)
    }
}
