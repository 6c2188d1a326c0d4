package cn.allenex.log.api

/**
 * Holds no member: ASSERT lines reach a printer through [IWTFPrinter.wtf].
 */
interface IAssertPrinter
