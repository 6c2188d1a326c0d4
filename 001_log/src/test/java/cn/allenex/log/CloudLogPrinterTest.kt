/*
 * Drives CloudLogPrinter against a MockWebServer that answers from a queue of scripted replies. It
 * checks the auth request, the header and fields of each post, level filtering and
 * re-authentication. ScriptedLogServer repoints the global RetrofitHelper when built, so it must
 * exist before any printer. Replies must be queued before the requests they answer, in the order
 * those requests arrive. A printer's reactions to replies run on the Robolectric main looper,
 * which advances only when idled, so every wait here idles it.
 */
package cn.allenex.log

import android.os.Looper
import cn.allenex.log.api.LogLevelEnum
import cn.allenex.log.net.RetrofitHelper
import io.reactivex.disposables.CompositeDisposable
import java.net.URLDecoder
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** A log server on localhost that answers from a script, shared by the printer tests of both modules. */
class ScriptedLogServer {
    val server = MockWebServer().apply { start() }

    init {
        // RetrofitHelper is global, so every printer built later in the test talks to this server.
        RetrofitHelper.setBaseUrl(server.url("/").toString())
    }

    /**
     * Queues one reply whose JSON matches LogAuthResult. The token is put in unescaped, so it must
     * not hold a quote.
     */
    fun auth(token: String) = server.enqueue(MockResponse().setBody("{\"token\":\"$token\"}"))
    /**
     * status_code in the body is always 0, and status sets the HTTP code. post(status = 401) gives
     * a 401 whose body still says code 0; post(code = 3) gives a 200 with code 3.
     */
    fun post(code: Int = 0, status: Int = 200) =
        server.enqueue(MockResponse().setResponseCode(status).setBody("{\"code\":$code,\"status_code\":0}"))

    /** Runs main-looper callbacks until [count] auth replies have reached a printer. */
    fun awaitAuthReplies(count: Int) =
        idleUntil { ShadowLog.getLogs().count { it.msg.startsWith("logAuth:result") } >= count }

    /**
     * Checks done once before any sleep, so it returns at once when already true. After that it
     * polls every 10 ms for up to 10 s, idling the main looper between checks. The final
     * assertTrue turns a timeout into a failed test instead of a hang.
     */
    fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        var finished = done()
        while (!finished && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
            finished = done()
        }
        assertTrue(finished)
    }

    /** The next request, running main-looper callbacks (a printer's reaction to a reply) while it waits. */
    fun next(): RecordedRequest {
        var request: RecordedRequest? = null
        // takeRequest gives null when nothing came within 10 ms, which keeps the loop going.
        // request is assigned inside the lambda so the caller can return it.
        idleUntil { request = server.takeRequest(10, TimeUnit.MILLISECONDS); request != null }
        return request!!
    }

    /**
     * Waits 300 ms of real time and fails if any request arrives, such as a post of a line that
     * should have been filtered.
     */
    fun none() = assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))

    /** Waits until a printer holds none of its finished calls in its private composite. */
    fun awaitCallsReleased(printer: Any) = idleUntil {
        // Kotlin stores a by-lazy property in a field named after it plus "$delegate", so renaming
        // mCompositeDisposable or dropping lazy breaks this lookup. Reading value creates the
        // composite if it was not yet made, and size 0 means no finished call is still held.
        val field = printer.javaClass.getDeclaredField("mCompositeDisposable\$delegate").apply { isAccessible = true }
        ((field.get(printer) as Lazy<*>).value as CompositeDisposable).size() == 0
    }
}

/**
 * Splits a url-encoded form body at each pair's first '=', decoding only the value. A repeated key
 * keeps its last value. A pair without '=' throws in the destructuring, so an empty body fails
 * here.
 */
fun RecordedRequest.form(): Map<String, String> = body.readUtf8().split("&").associate {
    val (k, v) = it.split("=", limit = 2)
    k to URLDecoder.decode(v, "UTF-8")
}

@RunWith(RobolectricTestRunner::class)
class CloudLogPrinterTest {
    private lateinit var log: ScriptedLogServer

    @Before fun start() { log = ScriptedLogServer() }
    @After fun stop() = log.server.shutdown()

    @Test fun postsLinesWithToken() {
        log.auth("abc"); log.post()
        // Building the printer sends the auth request, as the assertions below show. The setters
        // run before any post.
        val printer = CloudLogPrinter("acc", "pwd")
        printer.setAppName("app"); printer.setPlatform("android"); printer.setVersion("1.0"); printer.setUserId(7)
        val auth = log.next()
        assertEquals("/auth", auth.path)
        assertEquals(mapOf("account" to "acc", "password" to "pwd"), auth.form())
        // A line is only posted once the token is there, so the test waits for the printer to log
        // the auth result first.
        log.awaitAuthReplies(1)
        printer.w("Net", "slow", RuntimeException("late"))
        val post = log.next()
        assertEquals("/log", post.path)
        assertEquals("JWT abc", post.getHeader("Authorization"))
        val form = post.form()
        assertEquals("Net", form["event"])
        // The message is the level name, a space and msg, then the throwable's message and its
        // stack trace on the following lines.
        assertTrue(form["message"]!!.startsWith("WARN slow\nlate\njava.lang.RuntimeException: late"))
        assertEquals(listOf("app", "android", "1.0", "7"), listOf("app_name", "platform", "version", "user_id").map { form[it] })
        // The timestamp is formatted like yyyy-MM-dd HH:mm:ss, with no zone or milliseconds.
        assertTrue(form["timestamp"]!!.matches(Regex("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")))
        log.awaitCallsReleased(printer)
    }

    @Test fun filtersAndDropsLinesBeforeToken() {
        log.auth("abc"); log.post()
        // needPostLog receives each line's level; here only ERROR is posted.
        val printer = CloudLogPrinter("acc", "pwd", needPostLog = { it == LogLevelEnum.ERROR })
        log.next()
        // This line is sent before the auth reply arrives and is never posted, as the single
        // queued post and none() below prove.
        printer.e("T", "before token")
        log.awaitAuthReplies(1)
        printer.i("T", "filtered")
        printer.e("T", "sent")
        val form = log.next().form()
        // An unset app name and user id are sent as an empty string and -1.
        assertEquals(listOf("ERROR sent", "", "-1"), listOf(form["message"], form["app_name"], form["user_id"]))
        log.none()
    }

    @Test fun reAuthenticatesAfter401AndNonZeroCode() {
        // Five replies in request order: auth one, a 401 post, auth two, a post with code 3, auth
        // three.
        log.auth("one"); log.post(status = 401); log.auth("two"); log.post(code = 3); log.auth("three")
        val printer = CloudLogPrinter("acc", "pwd")
        log.next(); log.awaitAuthReplies(1)
        printer.d("T", "a")
        assertEquals("JWT one", log.next().getHeader("Authorization"))
        // A 401 makes the printer authenticate again at once, and its next line carries the new
        // token.
        assertEquals("/auth", log.next().path)
        log.awaitAuthReplies(2)
        printer.d("T", "b")
        assertEquals("JWT two", log.next().getHeader("Authorization"))
        // A non-zero code also triggers re-authentication, even on HTTP 200.
        assertEquals("/auth", log.next().path)
    }
}
