/*
 * Tests StorageLogPrinter, which appends each line to a file and may echo it to logcat, and the
 * activities that list and open those files. LogListActivity reads the folder of the global
 * AlleNexLogUtils.printer and toasts how many files it holds. It shows them in a RecyclerView and
 * finishes when there is no printer or no file. The tests therefore set that global and reset it
 * afterwards.
 */
@file:Suppress("DEPRECATION")

package cn.allenex.log.local

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.view.View.MeasureSpec
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import cn.allenex.log.api.AlleNexLogUtils
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LocalLogTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Later tests, like listClosesWithoutPrinterOrFiles, rely on starting with no global printer.
     */
    @After fun reset() { AlleNexLogUtils.printer = null }

    @Test fun printerAppendsLinesAndEchoesToLogcat() {
        var show = true
        // needShowSystemLog is read for each line, so changing show later switches the echo.
        val printer = StorageLogPrinter(context, needShowSystemLog = { show })
        printer.i("Net", "up")
        show = false
        printer.wtf("Net", "down", IllegalStateException())
        assertEquals(context.getExternalFilesDir("log"), printer.getCurrentLogFolder())
        assertFalse(printer.getCurrentLogFile().name.contains(':'))  // external storage refuses ':'
        // The file is read right after the calls, so the lines must be written before each call
        // returns. Each line is the level name, the tag and the message, with a space on both
        // sides of the message. wtf is written as WTF, and its throwable adds nothing to the file.
        assertEquals("INFO Net  up \nWTF Net  down \n", printer.getCurrentLogFile().readText())
        // Only the first line reached logcat, because show was false for the second.
        assertEquals(listOf("up"), ShadowLog.getLogsForTag("Net").map { it.msg })
    }

    /**
     * setup() runs create, start and resume, so the activity's checks and toast have happened when
     * it returns.
     */
    private fun openList(): LogListActivity = Robolectric.buildActivity(LogListActivity::class.java).setup().get()

    @Test fun listShowsFilesAndOpensTappedOne() {
        // Both printers use the default folder, so the list, which reads the global printer's
        // folder, sees both a.txt and b.txt.
        val printer = StorageLogPrinter(context, logFileName = "a.txt")
        printer.d("T", "first")
        StorageLogPrinter(context, logFileName = "b.txt").d("T", "second")
        AlleNexLogUtils.printer = printer
        val activity = openList()
        assertEquals("本地存有 2 条日志", ShadowToast.getTextOfLatestToast())
        val list = activity.findViewById<RecyclerView>(R.id.rvLogFileList)!!
        // Measuring and laying out the list makes RecyclerView create and bind its visible rows.
        // Without this, childCount stays 0.
        list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        assertEquals(setOf("a.txt", "b.txt"), rows.map { it.findViewById<TextView>(R.id.tvLogName)!!.text.toString() }.toSet())
        val row = rows.first { it.findViewById<TextView>(R.id.tvLogName)!!.text == "a.txt" }

        // No activity resolves the view intent yet, so tapping only shows a toast and starts
        // nothing.
        row.performClick()
        assertEquals("没有应用可以打开此文件", ShadowToast.getTextOfLatestToast())

        // This is the URI the activity is expected to send: the file served by the FileProvider
        // with this authority.
        val uri = FileProvider.getUriForFile(context, "cn.allenex.log.local.log.file.provider", printer.getCurrentLogFile())
        // Registers a viewer for a text/plain view of that URI so the next tap resolves.
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/plain"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "viewer"; name = "Viewer" } })
        row.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(uri, started.data)
        assertTrue(started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading through the content resolver shows that the provider serves the file's content.
        assertEquals("DEBUG T  first \n", context.contentResolver.openInputStream(started.data!!)!!.use { it.reader().readText() })
        assertFalse(activity.isFinishing)
    }

    /**
     * With no global printer, the activity finishes at once.
     */
    @Test fun listClosesWithoutPrinterOrFiles() {
        assertTrue(openList().isFinishing)
        // The printer's folder holds no file, so the activity toasts a count of 0 and then
        // finishes.
        AlleNexLogUtils.printer = StorageLogPrinter(context, logFilePath = File(context.filesDir, "empty").path)
        assertTrue(openList().isFinishing)
        assertEquals("本地存有 0 条日志", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Only checks that ShowLogActivity starts and stays open.
     */
    @Test fun showLogActivityOpens() {
        val activity = Robolectric.buildActivity(ShowLogActivity::class.java).setup().get()
        assertFalse(activity.isFinishing)
    }
}
