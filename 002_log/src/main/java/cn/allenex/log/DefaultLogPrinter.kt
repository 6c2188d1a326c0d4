/*
 * Prints log calls to Android's Log when the needShowSystemLog callback returns true, and also
 * sends info, warning and error messages to a remote log server. Sending needs a token got by
 * logging in with the account and password. The constructor starts that login, and a message sent
 * before a token is stored is dropped after another login is started. Requests run on the io
 * scheduler with results handled on the main thread, and each is held in the shared composite only
 * while it runs. A 401, or a body whose code or status_code is non-zero, starts a new login, and
 * isAuthing keeps a single login request in flight.
 */
package cn.allenex.log

import android.text.TextUtils
import android.util.Log
import cn.allenex.base.util.DateUtils
import cn.allenex.log.api.ILogPrinter
import cn.allenex.log.net.RetrofitHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * needShowSystemLog is called again on every log call, so the local output can be switched on or
 * off at runtime.
 */
class DefaultLogPrinter(private val account: String,
                        private val password: String,
                        private val needShowSystemLog: () -> Boolean = {true}) : ILogPrinter {
    // Empty until a login answers with code 200; logPost treats empty as not logged in.
    private var logToken = ""
    private val mCompositeDisposable: CompositeDisposable by lazy {
        CompositeDisposable()
    }
    private var appName: String? = null
    private var platform: String? = null
    private var version: String? = null
    private var userId: Int? = null
    // Read and set under the lock in logAuth but cleared in the callbacks, so it must be volatile
    // for the clear to be seen.
    @Volatile
    private var isAuthing = false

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

    // d, wtf and v only print locally and never reach the log server.
    override fun d(tag: String, msg: String, tr: Throwable?) {
        if (needShowSystemLog.invoke()){
            if (tr != null) Log.d(tag, msg, tr) else Log.d(tag, msg)
        }
    }

    override fun i(tag: String, msg: String, tr: Throwable?) {
        if (needShowSystemLog.invoke()){
            if (tr != null) Log.i(tag, msg, tr) else Log.i(tag, msg)
        }
        // The level word is put before the message, so i("Net", "ok") posts event "Net" with
        // message "INFO ok".
        logPost(tag, "INFO $msg")
    }

    override fun e(tag: String, msg: String, tr: Throwable?) {
        if (needShowSystemLog.invoke()){
            if (tr != null) Log.e(tag, msg, tr) else Log.e(tag, msg)
        }
        logPost(tag, "ERROR $msg")
    }

    override fun wtf(tag: String, msg: String, tr: Throwable?) {
        if (needShowSystemLog.invoke()){
            if (tr != null) Log.wtf(tag, msg, tr) else Log.wtf(tag, msg)
        }
    }

    override fun w(tag: String, msg: String, tr: Throwable?) {
        if (needShowSystemLog.invoke()){
            if (tr != null) Log.w(tag, msg, tr) else Log.w(tag, msg)
        }
        logPost(tag, "WARN $msg")
    }

    override fun v(tag: String, msg: String, tr: Throwable?) {
        if (needShowSystemLog.invoke()){
            if (tr != null) Log.v(tag, msg, tr) else Log.v(tag, msg)
        }
    }

    private fun logPost(event: String, message: String) {
        Log.d(TAG, "logPost")
        // A message with no token is not queued; it is lost and only a login is started.
        if (TextUtils.isEmpty(logToken)) {
            logAuth()
            return
        }
        mCompositeDisposable
            .let { composite ->
                lateinit var call: Disposable
                // Unset fields go out as empty strings, an unset userId as -1, and the time is the
                // local send time.
                RetrofitHelper.logServer.logPost(
                    "JWT $logToken",
                    this.appName ?: "",
                    this.platform ?: "",
                    this.version ?: "",
                    this.userId ?: -1,
                    DateUtils.getFormatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"),
                    event,
                    message
                ).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    // The call is held in the composite only while it runs.
                    .doOnSubscribe { call = it; composite.add(it) }
                    .doFinally { composite.delete(call) }
                    .subscribe({
                        // A 401 starts a new login, while other non-200 codes are only logged and
                        // the token is kept.
                        when {
                            it.code() == 401 -> {
                                logAuth()
                            }
                            it.code() != 200 -> {
                                Log.e(TAG, "logPost  response code: ${it.code()}")
                            }
                            else -> {
                                val result = it.body()
                                Log.d(TAG, "logPost:result:$result")
                                // any non-zero code or status code means the token must be renewed
                                if (result?.code == 0 && result.status_code == 0) {

                                } else {
                                    logAuth()
                                }
                            }
                        }
                    }, {
                        // Network errors are only printed; they neither clear the token nor start
                        // a login.
                        it.printStackTrace()
                    })
            }
    }

    // The lock with the flag check means callers arriving together start one request, and both
    // callbacks clear the flag so a later call can retry.
    @Synchronized
    private fun logAuth() {
        Log.d(TAG, "logAuth")
        if (isAuthing) {
            Log.d(TAG, "isAuthing")
            return
        }
        isAuthing = true
        mCompositeDisposable
            .let { composite ->
                lateinit var call: Disposable
                RetrofitHelper.logServer.logAuth(account, password)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe { call = it; composite.add(it) }
                    .doFinally { composite.delete(call) }
                    .subscribe({
                        isAuthing = false
                        val result = it.body()
                        Log.d(TAG, "logAuth:result:$result")
                        if (it.code() == 200) {
                            // A 200 with no token in the body leaves logToken empty, so the next
                            // logPost logs in again.
                            logToken = result?.token ?: ""
                        } else {
                            Log.e(TAG, "logAuth  response code: ${it.code()}")
                        }
                    }, {
                        isAuthing = false
                        it.printStackTrace()
                    })
            }
    }

    companion object {
        private const val TAG = "DefaultLogPrinter"
    }
}
