/*
 * Tests LogListActivity's Compose screen. It uses the StorageLogPrinter inside the global
 * LogPrinter, lists that printer's folder newest first and toasts the file count. It opens a
 * tapped file through a FileProvider and finishes when there is no storage printer or no file.
 * Rows are found through Compose semantics rather than views. Each open() waits in real time
 * because the folder is read off the main thread.
 */
package cn.allenex.log.local

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.content.FileProvider
import cn.allenex.log.api.ConsoleLogPrinter
import cn.allenex.log.api.LogPrinter
import cn.allenex.log.api.initLogPrinter
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.io.files.Path
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LogListActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Opens the screen, waits (in real time: the folder is read on an IO thread) until it closes
     * or toasts its count, lets its frames run, and draws it so that list rows compose.
     */
    private fun open(): LogListActivity {
        // Records the toast count before launch, so the wait below ends on a new toast rather than
        // one left by an earlier open().
        val toasts = ShadowToast.shownToastCount()
        val activity = Robolectric.buildActivity(LogListActivity::class.java).setup().get()
        val deadline = System.currentTimeMillis() + 10_000
        // Nothing is asserted on timeout; the caller's own checks fail instead.
        while (!activity.isFinishing && ShadowToast.shownToastCount() == toasts && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
        val decor = activity.window.decorView
        decor.draw(Canvas(Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)))
        return activity
    }

    /**
     * Walks views depth first. At a Compose root it walks the semantics tree level by level,
     * stopping at the first empty level, and keeps nodes with a click action. Rows that share a
     * depth therefore come out in list order.
     */
    private fun rows(view: View): List<SemanticsNode> = when (view) {
        is ViewRootForTest -> generateSequence(listOf(view.semanticsOwner.rootSemanticsNode)) { it.flatMap { n -> n.children }.ifEmpty { null } }
            .flatten().filter { it.config.getOrNull(SemanticsActions.OnClick) != null }.toList()
        is ViewGroup -> (0 until view.childCount).flatMap { rows(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Reading a property the node lacks throws; each clickable row here holds its file name as
     * Text.
     */
    private fun SemanticsNode.name() = config[SemanticsProperties.Text].joinToString()

    @Test fun listsFilesNewestFirstAndOpensTappedOne() {
        val folder = context.getExternalFilesDir("log")!!
        // old.txt holds 10 bytes and is a minute older. With a 10-byte limit it is not below the
        // limit, and the test expects the new line to go to a second file.
        File(folder, "old.txt").apply { writeText("0123456789"); setLastModified(System.currentTimeMillis() - 60_000) }
        val storage = StorageLogPrinter(context, maxSingleLogFileSize = 10)
        // The screen looks for the storage printer inside this global LogPrinter.
        initLogPrinter(LogPrinter(listOf(ConsoleLogPrinter(), storage)))
        storage.i("T", "hi")
        // flush puts the line on disk before the folder is listed.
        runBlocking { storage.flush() }
        val newest = folder.listFiles()!!.first { it.name != "old.txt" }

        val activity = open()
        assertEquals("本地存有 2 条日志", ShadowToast.getTextOfLatestToast())
        val rows = rows(activity.window.decorView)
        assertEquals(listOf(newest.name, "old.txt"), rows.map { it.name() })

        // Runs the row's click action directly instead of dispatching a touch.
        rows[0].config[SemanticsActions.OnClick].action!!()
        assertEquals("没有应用可以打开此文件", ShadowToast.getTextOfLatestToast())
        val uri = FileProvider.getUriForFile(context, "cn.allenex.log.local.log.file.provider", newest)
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/plain"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "viewer"; name = "Viewer" } })
        rows[0].config[SemanticsActions.OnClick].action!!()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(uri, started.data)
        assertTrue(started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The default prefix, infix and suffix add nothing, leaving the tag and message each with
        // a space on both sides.
        assertEquals(" T  hi \n", context.contentResolver.openInputStream(uri)!!.use { it.reader().readText() })
        assertFalse(activity.isFinishing)
    }

    @Test fun closesWithoutStoragePrinterOrFiles() {
        initLogPrinter(LogPrinter(listOf(ConsoleLogPrinter())))
        // There is only a console printer and no storage printer to read, so the screen finishes.
        assertTrue(open().isFinishing)
        val blocker = File(context.filesDir, "blocker").apply { writeText("") }
        // The lambda gives the folder path. A folder under a plain file cannot exist, so no file
        // is listed and the count toast shows 0.
        initLogPrinter(LogPrinter(listOf(StorageLogPrinter(context, { Path(blocker.path, "log") }))))
        assertTrue(open().isFinishing)
        assertEquals("本地存有 0 条日志", ShadowToast.getTextOfLatestToast())
    }
}
