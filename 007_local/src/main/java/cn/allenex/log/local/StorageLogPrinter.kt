/*
 * Sends each log call to Android's logcat and appends it as a text line to a file, with separate
 * per-level switches for the two outputs. All six level methods follow one pattern: check
 * needShowSystemLog, call the matching Log method, then hand off to writeData. writeData builds
 * the line from the three per-level affix lambdas and writes it through a FileHelper. That helper
 * is created lazily and is bound to one path and file name for the printer's whole life.
 */
package cn.allenex.log.local

import android.content.Context
import android.util.Log
import cn.android.file.FileHelper
import cn.allenex.base.util.DateUtils
import cn.allenex.log.api.ILogPrinter
import cn.allenex.log.api.LogLevelEnum
import java.io.File

/**
 * The default file name is computed once, when the printer is built, so every line from this
 * instance goes to the same file. It is the creation time in yyyy-MM-dd_HH-mm-ss form, plus
 * ".txt".
 */
class StorageLogPrinter(private val context:Context,
                        private val logFilePath:String=context.applicationContext.getExternalFilesDir("log").toString(),
                        private val logFileName: String=DateUtils.getFormatTime(System.currentTimeMillis(),"yyyy-MM-dd_HH-mm-ss")+".txt",
                        private val dataPrefix: (logLevel: LogLevelEnum ) -> String = {""},
                        private val dataMidfix: ( logLevel: LogLevelEnum ) -> String = {""},
                        private val dataSuffix: ( logLevel: LogLevelEnum ) -> String = {""},
                        private val needShowSystemLog: (logLevel: LogLevelEnum )-> Boolean = {true},
                        private val needWriteLog: (logLevel: LogLevelEnum )-> Boolean = {true} ) : ILogPrinter {

    // The two predicates are checked separately, so a line can reach the file without reaching
    // logcat, or the reverse. The throwable goes only to logcat; the file line holds only the tag
    // and the message.
    override fun d(tag: String, msg: String, tr: Throwable?) {
        if (needShowSystemLog(LogLevelEnum.DEBUG)){
            Log.d(tag, msg, tr)
        }
        writeData(LogLevelEnum.DEBUG,tag,msg,needWriteLog)
    }

    override fun i(tag: String, msg: String, tr: Throwable?) {
        if (needShowSystemLog(LogLevelEnum.INFO)){
            Log.i(tag, msg, tr)
        }
        writeData(LogLevelEnum.INFO,tag,msg,needWriteLog)
    }

    override fun e(tag: String, msg: String, tr: Throwable?) {
        if (needShowSystemLog(LogLevelEnum.ERROR)){
            Log.e(tag, msg, tr)
        }
        writeData(LogLevelEnum.ERROR,tag,msg,needWriteLog)
    }

    override fun wtf(tag: String, msg: String, tr: Throwable?) {
        if (needShowSystemLog(LogLevelEnum.ASSERT)){
            Log.wtf(tag, msg, tr)
        }
        writeData(LogLevelEnum.ASSERT,tag,msg,needWriteLog)
    }

    override fun w(tag: String, msg: String, tr: Throwable?) {
        if (needShowSystemLog(LogLevelEnum.WARN)){
            Log.w(tag, msg, tr)
        }
        writeData(LogLevelEnum.WARN,tag,msg,needWriteLog)
    }

    override fun v(tag: String, msg: String, tr: Throwable?) {
        if (needShowSystemLog(LogLevelEnum.VERBOSE)){
            Log.v(tag, msg, tr)
        }
        writeData(LogLevelEnum.VERBOSE,tag,msg,needWriteLog)
    }
     // Because this is lazy, the helper and its file path are not set up until the first call to
     // writeData that passes needWriteLog.
     private val fileHelper:FileHelper by lazy {
         FileHelper().apply {
             setFilePath(logFilePath,logFileName)
         }
     }

    fun writeData(logLevel:LogLevelEnum,tag:String,msg:String,needWriteLog:(logLevel: LogLevelEnum)-> Boolean ){
        if (needWriteLog(logLevel)){
            // Each part is joined with single spaces, and those spaces stay even when an affix is
            // empty. With the default affixes, tag "Net" and msg "ok" become " Net  ok ".
            fileHelper.writeData("${dataPrefix(logLevel)} $tag ${dataMidfix(logLevel)} $msg ${dataSuffix(logLevel)}", true,{},{
                // The failure is reported through Log.e under the caller's tag, whatever
                // needShowSystemLog returns.
                Log.e(tag,"writeData ${msg}  error $it ")
            })
        }
    }
    // This only builds a File object from the same path and name the helper uses; it does not
    // check whether the file exists or create it.
    fun getCurrentLogFile():File{
        return File(logFilePath,logFileName)
    }
    fun getCurrentLogFolder():File{
        return File(logFilePath)
    }

}
