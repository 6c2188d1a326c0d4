/*
 * Checks that DefaultLogPrinter echoes every level to logcat at its own priority and posts only
 * INFO, WARN and ERROR lines. It also checks that the echo switch is read on each call. It reuses
 * ScriptedLogServer and form() from the cloud printer tests.
 */
package cn.allenex.log

import android.util.Log
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DefaultLogPrinterTest {
    private lateinit var log: ScriptedLogServer

    @Before fun start() { log = ScriptedLogServer() }
    @After fun stop() = log.server.shutdown()

    @Test fun echoesEveryLevelAndPostsInfoWarnError() {
        log.auth("abc"); repeat(3) { log.post() }
        var showSystemLog = true
        // The trailing lambda is asked on each call, so setting showSystemLog to false later takes
        // effect.
        val printer = DefaultLogPrinter("acc", "pwd") { showSystemLog }
        log.next(); log.awaitAuthReplies(1)
        printer.v("T", "v"); printer.d("T", "d"); printer.i("T", "i"); printer.w("T", "w"); printer.e("T", "e"); printer.wtf("T", "wtf")
        assertEquals(listOf(Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.ASSERT), ShadowLog.getLogsForTag("T").map { it.type })
        // Exactly three posts are queued. v, d and wtf are not sent, which none() confirms.
        val posts = List(3) { log.next() }
        assertTrue(posts.all { it.getHeader("Authorization") == "JWT abc" })
        assertEquals(setOf("INFO i", "WARN w", "ERROR e"), posts.map { it.form()["message"] }.toSet())  // sent concurrently
        log.none()
        log.awaitCallsReleased(printer)
        showSystemLog = false
        printer.d("T", "hidden")
        assertEquals(6, ShadowLog.getLogsForTag("T").size)
    }
}
