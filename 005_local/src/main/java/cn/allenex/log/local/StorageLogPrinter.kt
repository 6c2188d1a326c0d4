/*
 * Implements ILogPrinter by sending each message to Android's Log when needShowSystemLog returns
 * true. Every message is also appended as one line to a text file. The folder defaults to the
 * app's external "log" files directory. The file name defaults to the construction time in
 * yyyy-MM-dd_HH-mm-ss form plus ".txt". The FileHelper is set up on the first write.
 * getCurrentLogFolder and getCurrentLogFile rebuild their paths from the same two values, so
 * callers such as the list screen find the files this instance writes.
 */
package cn.allenex.log.local

import android.content.Context
import android.util.Log
import cn.android.file.FileHelper
import cn.allenex.base.util.DateUtils
import cn.allenex.log.api.ILogPrinter
import java.io.File

class StorageLogPrinter(
    private val context: Context,
    private val logFilePath: String = context.applicationContext.getExternalFilesDir("log")
        .toString(),
    private val logFileName: String = DateUtils.getFormatTime(
        System.currentTimeMillis(),
        "yyyy-MM-dd_HH-mm-ss"
    ) + ".txt",
    private val needShowSystemLog: () -> Boolean = { true }
) : ILogPrinter {

    // Lazy, so the folder and name are handed to FileHelper once, on the first log call.
    private val fileHelper: FileHelper by lazy {
        FileHelper().apply {
            setFilePath(logFilePath, logFileName)
        }
    }

    // Builds a new File each time and does not check that the folder exists.
    fun getCurrentLogFolder(): File {
        return File(logFilePath)
    }

    fun getCurrentLogFile(): File {
        return File(logFilePath, logFileName)
    }

    // needShowSystemLog is checked on every call, so console output can be switched at runtime.
    // The file write ignores it. For d("Net", "ok", null) the file gets "DEBUG Net  ok \n".
    override fun d(tag: String, msg: String, tr: Throwable?) {
        if (needShowSystemLog.invoke()) {
            if (tr != null) {
                Log.d(tag, msg, tr)
            } else {
                Log.d(tag, msg)
            }
        }
        fileHelper.writeData(
            "DEBUG " + tag + "  " + msg + " \n"
        )
    }

    // Same pattern as d, with the file line starting with "INFO".
    override fun i(tag: String, msg: String, tr: Throwable?) {
        if (needShowSystemLog.invoke()) {
            if (tr != null) {
                Log.i(tag, msg, tr)
            } else {
                Log.i(tag, msg)
            }
        }
        fileHelper.writeData("INFO " + tag + "  " + msg + " \n")

    }

    // The throwable reaches only Log.e. The file line holds just the level, tag and message.
    override fun e(tag: String, msg: String, tr: Throwable?) {
        if (needShowSystemLog.invoke()) {
            if (tr != null) {
                Log.e(tag, msg, tr)
            } else {
                Log.e(tag, msg)
            }
        }
        fileHelper.writeData("ERROR " + tag + "  " + msg + " \n")

    }

    // Same pattern, with the file line starting with "WTF".
    override fun wtf(tag: String, msg: String, tr: Throwable?) {
        if (needShowSystemLog.invoke()) {
            if (tr != null) {
                Log.wtf(tag, msg, tr)
            } else {
                Log.wtf(tag, msg)
            }
        }
        fileHelper.writeData("WTF " + tag + "  " + msg + " \n")

    }

    // Same pattern, with the file line starting with "WARN".
    override fun w(tag: String, msg: String, tr: Throwable?) {
        if (needShowSystemLog.invoke()) {
            if (tr != null) {
                Log.w(tag, msg, tr)
            } else {
                Log.w(tag, msg)
            }
        }
        fileHelper.writeData("WARN " + tag + "  " + msg + " \n")

    }

    // Same pattern, with the file line starting with "VERBOSE".
    override fun v(tag: String, msg: String, tr: Throwable?) {
        if (needShowSystemLog.invoke()) {
            if (tr != null) {
                Log.v(tag, msg, tr)
            } else {
                Log.v(tag, msg)
            }
        }
        fileHelper.writeData("VERBOSE " + tag + "  " + msg + " \n")

    }
}
