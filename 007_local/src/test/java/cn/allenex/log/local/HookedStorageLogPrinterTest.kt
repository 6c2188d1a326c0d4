/*
 * Tests a StorageLogPrinter whose writes finish before each call returns. Lines are built from
 * prefix, midfix and suffix hooks. They are filtered separately for the file and for logcat, and a
 * failed write is reported to logcat.
 */
package cn.allenex.log.local

import android.util.Log
import cn.allenex.log.api.LogLevelEnum
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class HookedStorageLogPrinterTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test fun writesOneHookedLinePerCall() {
        // Each line joins prefix, tag, midfix, message and suffix with single spaces, as in
        // "[INFO] Net | up .". wtf uses the level name WTF.
        val printer = StorageLogPrinter(context, dataPrefix = { "[${it.levelName}]" }, dataMidfix = { "|" }, dataSuffix = { "." })
        printer.i("Net", "up")
        printer.wtf("Net", "down", IllegalStateException())
        assertEquals(context.getExternalFilesDir("log"), printer.getCurrentLogFolder())
        assertFalse(printer.getCurrentLogFile().name.contains(':'))  // external storage refuses ':'
        assertEquals("[INFO] Net | up .\n[WTF] Net | down .\n", printer.getCurrentLogFile().readText())
        assertEquals(listOf(Log.INFO, Log.ASSERT), ShadowLog.getLogsForTag("Net").map { it.type })
    }

    @Test fun filtersByLevel() {
        val printer = StorageLogPrinter(context, logFileName = "f.txt",
            needShowSystemLog = { it == LogLevelEnum.ERROR }, needWriteLog = { it != LogLevelEnum.DEBUG })
        printer.d("T", "skipped")
        printer.v("T", "written")
        printer.e("T", "both")
        // The default hooks add nothing, leaving the tag and message each with a space on both
        // sides.
        assertEquals(" T  written \n T  both \n", printer.getCurrentLogFile().readText())
        // Only ERROR is echoed, and DEBUG is neither written nor echoed.
        assertEquals(listOf("both"), ShadowLog.getLogsForTag("T").map { it.msg })
    }

    @Test fun failedWriteGoesToLogcat() {
        val blocker = File(context.filesDir, "blocker").apply { writeText("") }
        // The folder sits under a plain file, so the write fails.
        val printer = StorageLogPrinter(context, logFilePath = File(blocker, "log").path, needShowSystemLog = { false })
        printer.w("T", "lost")
        val logs = ShadowLog.getLogsForTag("T")
        // The failure is logged as one ERROR under the line's tag, even with the echo turned off.
        assertEquals(Log.ERROR, logs.single().type)
        assertTrue(logs.single().msg.startsWith("writeData lost  error "))
    }
}
