/*
 * Checks the api module's routing. ILogPrinter's level methods and LogLevelEnum.log all reach a
 * single println. Android priorities map to levels with a chosen fallback. AlleNexLogUtils and
 * BaseLopPrinter forward lines only once a printer is set.
 */
package cn.allenex.log.api

import android.util.Log
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Records what reaches its output. */
class RecordingPrinter : ILogPrinter {
    val lines = mutableListOf<String>()
    override fun println(level: LogLevelEnum, tag: String, message: String, throwable: Throwable?) {
        // An absent throwable appears as the text "null", so each line records whether one was
        // passed.
        lines += "$level $tag $message ${throwable?.message}"
    }
}

/**
 * Adds nothing, so calls on it show BaseLopPrinter's own forwarding.
 */
class Forwarding : BaseLopPrinter()

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    @Test fun levelRoutingReachesOutput() {
        val p = RecordingPrinter()
        // RecordingPrinter overrides only println, so these calls show that each level method ends
        // there with its throwable, and that wtf logs as ASSERT.
        p.v("T", "1"); p.d("T", "2"); p.i("T", "3"); p.w("T", "4"); p.e("T", "5", Exception("x")); p.wtf("T", "6")
        LogLevelEnum.INFO.log(p, "T", "7", null)
        assertEquals(listOf("VERBOSE T 1 null", "DEBUG T 2 null", "INFO T 3 null", "WARN T 4 null", "ERROR T 5 x",
            "ASSERT T 6 null", "INFO T 7 null"), p.lines)
    }

    @Test fun priorityMapping() {
        assertEquals(LogLevelEnum.ASSERT, LogLevelEnum.getLogLevelByPriority(Log.ASSERT))
        assertEquals(LogLevelEnum.VERBOSE, LogLevelEnum.getLogLevelByPriority(Log.VERBOSE))
        // An unknown priority falls back to DEBUG unless a fallback is given. 0 with WARN gives
        // WARN, and 8, above ASSERT's 7, with null gives null.
        assertEquals(LogLevelEnum.DEBUG, LogLevelEnum.getLogLevelByPriority(42))
        assertEquals(LogLevelEnum.WARN, LogLevelEnum.getLogLevelByPriority(0, LogLevelEnum.WARN))
        assertNull(LogLevelEnum.getLogLevelByPriority(8, null))
    }

    @Test fun logByPriorityReachesOutput() {
        val p = RecordingPrinter()
        p.log(Log.ERROR, "T", "m", null)
        // log(priority) uses the same mapping: 99 is unknown, so the line logs as DEBUG.
        p.log(99, "T", "n", null)
        assertEquals(listOf("ERROR T m null", "DEBUG T n null"), p.lines)
        val viaBase = Forwarding().apply { setBasePrinter(p) }
        viaBase.log(Log.WARN, "T", "b", null)
        assertEquals("WARN T b null", p.lines.last())
    }

    @Suppress("DEPRECATION")
    @Test fun globalUtilsLogsThroughItsPrinter() {
        // AlleNexLogUtils.printer is global. While it is null, calls are dropped without error,
        // and it is reset to null at the end so other tests start clean.
        AlleNexLogUtils.printer = null
        AlleNexLogUtils.w("T", "dropped")
        AlleNexLogUtils.log(Log.INFO, "T", "dropped", null)
        val p = RecordingPrinter()
        AlleNexLogUtils.printer = p
        AlleNexLogUtils.w("T", "m")
        AlleNexLogUtils.log(Log.INFO, "T", "n", null)
        AlleNexLogUtils.printer = null
        assertEquals(listOf("WARN T m null", "INFO T n null"), p.lines)
    }

    @Test fun baseLopPrinterForwardsOnceSet() {
        val forwarding = Forwarding()
        // Before setBasePrinter the call is dropped without throwing, so only later lines reach p.
        forwarding.e("T", "dropped")
        val p = RecordingPrinter()
        forwarding.setBasePrinter(p)
        forwarding.d("T", "a"); forwarding.wtf("T", "b")
        assertEquals(listOf("DEBUG T a null", "ASSERT T b null"), p.lines)
    }
}
