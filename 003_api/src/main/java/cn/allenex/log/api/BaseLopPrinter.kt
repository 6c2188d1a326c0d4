/*
 * Abstract printer whose log calls go to the printer passed to setBasePrinter; calls are dropped
 * until one is set.
 */
package cn.allenex.log.api

abstract class BaseLopPrinter:ILogPrinter{

    private var basePrinter: ILogPrinter? = null

    fun setBasePrinter(basePrinter: ILogPrinter) {
        this.basePrinter = basePrinter
    }

    override fun getBasePrinter(): ILogPrinter? {
        return this.basePrinter
    }
}
