/*
 * Sends log messages to a remote log server, after first signing in with the account and password
 * to get a token. Construction starts the sign-in. Every level method goes through println, which
 * filters by level and passes the text to logPost. logPost drops the message and starts a sign-in
 * while no token is held, and signs in again when the server rejects a post. Both requests run on
 * the IO scheduler, deliver results on the main thread and stay in a shared composite only while
 * in flight.
 */
package cn.allenex.log

import android.text.TextUtils
import android.util.Log
import cn.allenex.log.api.ILogPrinter
import cn.allenex.log.api.LogLevelEnum
import cn.allenex.log.bean.LogAuthResult
import cn.allenex.log.bean.LogPostResult
import cn.allenex.log.net.RetrofitHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format
import kotlinx.datetime.format.char
import kotlinx.datetime.toLocalDateTime

/**
 * By default needPostLog accepts every level, so every message is posted.
 */
class CloudLogPrinter(
    private val account: String,
    private val password: String,
    private val needPostLog: (LogLevelEnum) -> Boolean = { true },
) : ILogPrinter {
    companion object {
        private const val TAG = "DefaultLogPrinter"
    }

    private val mCompositeDisposable: CompositeDisposable by lazy {
        CompositeDisposable()
    }
    // An empty string means no usable token. logPost checks for it, and logAuth sets it back to
    // empty when a 200 reply carries no token.
    private var logToken: String = ""
    // appName, platform, version and userId are optional request fields. A null is sent as an
    // empty string, or as -1 for userId.
    private var appName: String? = null
    private var platform: String? = null
    private var version: String? = null
    private var userId: Int? = null

    // Set under the logAuth lock but cleared in the main-thread callbacks, so it is volatile to
    // make the cleared value visible to later callers.
    @Volatile
    private var isAuthing = false

    // Signs in at once, so the token may already be set when the first message arrives.
    init {
        logAuth()
    }

    fun setAppName(appName: String) {
        this.appName = appName
    }

    fun setPlatform(platform: String) {
        this.platform = platform
    }

    fun setVersion(version: String) {
        this.version = version
    }

    fun setUserId(userId: Int) {
        this.userId = userId
    }


    override fun v(tag: String, msg: String, tr: Throwable?) {
        println(LogLevelEnum.VERBOSE, tag, msg, tr)
    }

    override fun d(tag: String, msg: String, tr: Throwable?) {
        println(LogLevelEnum.DEBUG, tag, msg, tr)
    }

    override fun i(tag: String, msg: String, tr: Throwable?) {
        println(LogLevelEnum.INFO, tag, msg, tr)
    }

    override fun e(tag: String, msg: String, tr: Throwable?) {
        println(LogLevelEnum.ERROR, tag, msg, tr)
    }

    override fun wtf(tag: String, msg: String, tr: Throwable?) {
        println(LogLevelEnum.ASSERT, tag, msg, tr)
    }

    override fun w(tag: String, msg: String, tr: Throwable?) {
        println(LogLevelEnum.WARN, tag, msg, tr)
    }

    // The tag becomes the request's event. The text starts with the level name; with a throwable,
    // for example, ERROR plus "boom" gives "ERROR boom", then the throwable's message and stack
    // trace on separate lines.
    override fun println(level: LogLevelEnum, tag: String, message: String, throwable: Throwable?) {
        if (needPostLog(level)) {
            logPost(
                tag, if (throwable == null) {
                    "$level $message"
                } else {
                    "$level $message\n${throwable.message}\n${throwable.stackTraceToString()}"
                }
            )
        }
    }

    // Builds the request timestamp from the device's default time zone in year-month-day
    // hour:minute:second form.
    @OptIn(ExperimentalTime::class)
    private fun getCurrentFormattedTime(): String {
        // 获取当前系统的时区信息
        val timeZone = TimeZone.currentSystemDefault()

        // 获取当前的 Instant (时间戳)
        val now: Instant = Clock.System.now()

        // 转换为 LocalDateTime
        val localDateTime = now.toLocalDateTime(timeZone)

        // 定义一个格式化器，格式为 "yyyy-MM-dd HH:mm:ss"
        val formatter = LocalDateTime.Format {
            year()
            char('-')
            monthNumber()
            char('-')
            day()
            char(' ')
            hour()
            char(':')
            minute()
            char(':')
            second()
        }

        // 格式化 LocalDateTime 为指定格式
        return localDateTime.format(formatter)
    }

    private fun logPost(
        event: String,
        message: String
    ) {
        Log.d(TAG, "logPost")
        // With no token the message is discarded, not queued; only a sign-in is started.
        if (TextUtils.isEmpty(logToken)) {
            logAuth()
            return
        }
        mCompositeDisposable.let { composite ->
            lateinit var call: Disposable
            RetrofitHelper.logServer.logPost(
                "JWT $logToken",
                appName ?: "",
                platform ?: "",
                version ?: "",
                userId ?: -1,
                timestamp = getCurrentFormattedTime(),
                event = event,
                message = message,
            ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                // The call is held in the composite only while it runs.
                .doOnSubscribe { call = it; composite.add(it) }
                .doFinally { composite.delete(call) }
                .subscribe({
                    // A 401 means the token was refused, so the next post needs a new one. This
                    // post is not resent.
                    if (it.code() == 401) {
                        logAuth()
                    } else if (it.code() == 200) {
                        val result: LogPostResult? = it.body()
                        Log.d(TAG, "logPost:result:$result")
                        // A 200 reply still counts as failure unless its body is present and both
                        // code and status_code are zero.
                        if (result == null || result.code != 0 || result.status_code != 0) {
                            logAuth()
                        }
                    } else {
                        Log.e(TAG, "logPost  response code: ${it.code()}")
                    }
                }, {
                    it.printStackTrace()
                    Log.e(TAG, "logPost error:${it.message}")
                })
        }
    }

    @Synchronized
    private fun logAuth() {
        Log.d(TAG, "logAuth")
        // If a sign-in is already in progress, this call does nothing, so several posts made
        // without a token start a single request.
        if (isAuthing) {
            Log.d(TAG, "isAuthing")
            return
        }
        isAuthing = true
        mCompositeDisposable.let { composite ->
            lateinit var call: Disposable
            RetrofitHelper.logServer.logAuth(account, password)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { call = it; composite.add(it) }
                .doFinally { composite.delete(call) }
                .subscribe({
                    // Cleared before the reply is read, so a later logAuth can start again
                    // whatever the outcome.
                    isAuthing = false
                    val result: LogAuthResult? = it.body()
                    Log.d(TAG, "logAuth:result:$result")
                    if (it.code() == 200) {
                        // Only a 200 replaces the token; any other code keeps the old one.
                        logToken = result?.token ?: ""
                    } else {
                        Log.e(TAG, "logAuth  response code: ${it.code()}")
                    }
                }, {
                    // Also cleared on a network error, so the next post can try to sign in again.
                    isAuthing = false
                    it.printStackTrace()
                    Log.e(TAG, "logAuth error:${it.message}")
                })
        }
    }
}
