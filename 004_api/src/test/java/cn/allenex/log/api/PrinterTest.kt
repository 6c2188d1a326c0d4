/*
 * Checks LogPrinter, which passes each line to every printer in its list, and its lookup by class.
 * It also checks the global logPrinter set by initLogPrinter and ConsoleLogPrinter's logcat
 * output, read through ShadowLog.
 */
package cn.allenex.log.api

import android.util.Log
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

class Recorder : ILogPrinter {
    val lines = mutableListOf<String>()
    override fun println(level: LogLevelEnum, tag: String, message: String, throwable: Throwable?) {
        lines += "$level $tag $message"
    }
}

/**
 * Compiles with no body, so every ILogPrinter member has a default.
 */
open class OpenRecorder : ILogPrinter
class SubRecorder : OpenRecorder()

@RunWith(RobolectricTestRunner::class)
class PrinterTest {
    private fun logcat() = ShadowLog.getLogsForTag("T").map { "${it.type} ${it.tag} ${it.msg}" }

    @Test fun logPrinterFansOut() {
        val a = Recorder(); val b = Recorder()
        // Each line goes to every printer in the list, and both receive identical lines.
        val printer = LogPrinter(listOf(a, b))
        printer.i("T", "m")
        printer.log(Log.ERROR, "T", "n", null)
        assertEquals(listOf("INFO T m", "ERROR T n"), a.lines)
        assertEquals(a.lines, b.lines)
    }

    @Test fun findLogPrinterTakesFirstExactClass() {
        val sub = SubRecorder(); val first = OpenRecorder(); val second = OpenRecorder()
        val printer = LogPrinter(listOf(sub, first, second))
        // Matching is by exact class. sub is an OpenRecorder too, yet the first plain OpenRecorder
        // is returned, and no match gives null.
        assertSame(first, printer.findLogPrinter(OpenRecorder::class.java))
        assertNull(printer.findLogPrinter(Recorder::class.java))
    }

    @Test fun globalPrinterDefaultsToConsole() {
        // With no argument, the global printer gets a console printer that writes to logcat.
        initLogPrinter()
        logPrinter.w("T", "global")
        assertTrue(logPrinter.findLogPrinter(ConsoleLogPrinter::class.java) is ConsoleLogPrinter)
        assertEquals(listOf("${Log.WARN} T global"), logcat())
    }

    @Test fun consoleWritesAtLevelPriorityWithThrowable() {
        val console = ConsoleLogPrinter()
        console.wtf("T", "a")
        console.e("T", "b", IllegalStateException("boom"))
        val logs = logcat()
        assertEquals("${Log.ASSERT} T a", logs[0])
        // A throwable is appended after the message: its message, then its stack trace.
        assertTrue(logs[1].startsWith("${Log.ERROR} T b\nboom\njava.lang.IllegalStateException: boom\n\tat "))
    }
}

/**
 * Runs without Robolectric, and passes only while nothing in the same class loader has called
 * initLogPrinter first.
 */
class UninitializedGlobalPrinterTest {
    @Test(expected = UninitializedPropertyAccessException::class)
    fun readingBeforeInitThrows() {
        logPrinter
    }
}
