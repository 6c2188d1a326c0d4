/*
 * Tests the coroutine-based StorageLogPrinter. Lines queue from any thread, and flush and close
 * wait for them to reach the file. Files rotate at a size limit, and the oldest are trimmed
 * against a total cap. A new printer keeps appending to the newest file while it is below the
 * limit. A flush fails rather than hangs when the folder is unusable.
 */
package cn.allenex.log.local

import cn.allenex.log.api.LogLevelEnum
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.io.files.Path
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StorageLogPrinterTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun folder(name: String) = File(context.filesDir, name)
    /**
     * The arguments, in order, are folder, single-file limit, total limit, prefix, infix, suffix
     * and level filter. The fixed hooks make lines like "<INFO> T | a .".
     */
    private fun printer(dir: File, maxSingle: Long = 1024, maxTotal: Long = 4096, needWriteLog: (LogLevelEnum) -> Boolean = { true }) =
        StorageLogPrinter(context, { Path(dir.path) }, maxSingle, maxTotal, { "<${it.levelName}>" }, { "|" }, { "." }, needWriteLog)
    /**
     * Lists file contents oldest first, by modification time.
     */
    private fun contents(dir: File) = dir.listFiles()!!.sortedBy { it.lastModified() }.map { it.readText() }

    /** Each line is sent, then written, in its own millisecond, so rotated files get distinct names and times. */
    private fun StorageLogPrinter.slowly(vararg messages: String) = messages.forEach {
        Thread.sleep(5); i("T", it); runBlocking { flush() }
    }

    /** The error a flush ends with; null, or a timeout, when it still waits after 5 s. */
    private fun StorageLogPrinter.flushError() = runBlocking { withTimeoutOrNull(5_000) { runCatching { flush() } } }?.exceptionOrNull()
    /**
     * A CancellationException here comes from the timeout, so it counts as still waiting, not as a
     * failure.
     */
    private fun assertFails(e: Throwable?) = assertTrue("$e", e != null && e !is CancellationException)

    @Test fun writesFormattedLinesFromAnyThread() {
        val p = StorageLogPrinter(context, dataPrefix = { "<${it.levelName}>" }, dataInfix = { "|" }, dataSuffix = { "." })
        // The other thread is joined before the next call, so the WARN line is queued first.
        Thread { p.w("Net", "slow") }.apply { start(); join() }
        p.e("Net", "down", IllegalStateException("boom"))
        runBlocking { p.flush() }
        // getCurrentLogFolder suspends here and returns a Path, whose text is the folder.
        val dir = File(runBlocking { p.getCurrentLogFolder() }.toString())
        assertEquals(context.getExternalFilesDir("log"), dir)
        val text = contents(dir).single()
        // A throwable adds its message and stack trace after the line.
        assertTrue(text, text.startsWith("<WARN> Net | slow .\n<ERROR> Net | down .\nboom\njava.lang.IllegalStateException: boom\n"))
        runBlocking { p.close() }
    }

    @Test fun filterDropsLinesAndCloseWritesQueued() {
        val dir = folder("filter")
        val p = printer(dir, needWriteLog = { it != LogLevelEnum.DEBUG })
        p.d("T", "dropped"); p.v("T", "kept")
        // There is no flush here: close alone writes what was queued.
        runBlocking { p.close() }
        assertEquals(listOf("<VERBOSE> T | kept .\n"), contents(dir))
    }

    @Test fun rotatesAndTrimsOldestFiles() {
        val dir = folder("rotate")
        // each line is 23 bytes: one per file; past 50 bytes in all the oldest files go
        printer(dir, maxSingle = 30, maxTotal = 50).slowly("1xxxxxxxx", "2xxxxxxxx", "3xxxxxxxx", "4xxxxxxxx")
        // Characters 11 to 12 hold the digit, since "<INFO> T | " is 11 characters long. Files 2,
        // 3 and 4 remain though they hold 69 bytes together, so the total can end above the cap.
        assertEquals(listOf("2", "3", "4"), contents(dir).map { it.substring(11, 12) })
        val tiny = folder("tiny")
        printer(tiny, maxSingle = 30, maxTotal = 1).slowly("1xxxxxxxx", "2xxxxxxxx")
        // Even a 1-byte cap keeps the newest line's file.
        assertEquals(listOf("<INFO> T | 2xxxxxxxx .\n"), contents(tiny))
    }

    @Test fun reusesNewestFileBelowLimit() {
        val dir = folder("reuse")
        runBlocking { printer(dir).apply { i("T", "a") }.close() }
        runBlocking { printer(dir).apply { i("T", "b") }.close() }
        // The second printer appended to the first one's file, which was below 1024 bytes.
        assertEquals(listOf("<INFO> T | a .\n<INFO> T | b .\n"), contents(dir))
    }

    @Test fun flushFailsInsteadOfWaiting() {
        // the folder can't be created, so the writer never starts
        val blocker = folder("blocker").apply { writeText("") }
        val broken = printer(File(blocker, "log"))
        assertFails(broken.flushError())
        // the folder turns into a file: the line's new file can't be opened, then the flush fails
        val dir = folder("gone")
        // With a 10-byte limit any line overfills the current file, so the next line needs a new
        // one.
        val p = printer(dir, maxSingle = 10)
        // This returns normally, so the writer started and has its file.
        runBlocking { p.flush() }
        dir.deleteRecursively(); dir.writeText("")
        p.i("T", "rotates")
        // assertFails rules out a flush that is still waiting at the timeout.
        assertFails(p.flushError())
    }
}
