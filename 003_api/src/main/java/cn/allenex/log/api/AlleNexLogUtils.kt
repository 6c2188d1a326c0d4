/*
 * Singleton printer that forwards every log call to the assignable printer and drops calls while
 * it is null.
 */
package cn.allenex.log.api

@Deprecated("不建议直接使用，各个项目应该使用自己的log,继承ILogPrinter或者BaseLopPrinter",ReplaceWith("cn.allenex.log.api.BaseLopPrinter"))
object AlleNexLogUtils: ILogPrinter {
    var printer: ILogPrinter? = null
    override fun getBasePrinter(): ILogPrinter? {
        return printer
    }
}
