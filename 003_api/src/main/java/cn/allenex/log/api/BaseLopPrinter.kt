package cn.allenex.log.api

/**
 * Until setBasePrinter is called, the base printer is null and log calls are dropped.
 */
abstract class BaseLopPrinter:ILogPrinter{

    private var logILogPrinter: ILogPrinter? = null

    fun setBasePrinter(logILogPrinter: ILogPrinter) {
        this.logILogPrinter = logILogPrinter
    }

    override fun getBasePrinter(): ILogPrinter? {
        return this.logILogPrinter
    }
}
