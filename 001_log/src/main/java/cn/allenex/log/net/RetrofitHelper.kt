/*
 * Keeps one process-wide LogServer, built with Gson parsing and RxJava 2 Observables. Each
 * setBaseUrl call replaces it, so only code that reads logServer afterwards reaches the new
 * address.
 */
package cn.allenex.log.net

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitHelper {
    /**
     * Set by [setBaseUrl]; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var logServer: LogServer
        private set

    /**
     * Points [logServer] at the log server, such as "http://127.0.0.1:8080/". An app calls it
     * before it makes a printer, since printers authenticate at construction.
     */
    fun setBaseUrl(baseUrl: String) {
        // Retrofit's baseUrl throws IllegalArgumentException when the URL's path lacks a trailing
        // slash. Relative paths such as "auth" resolve under it.
        logServer = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(LogServer::class.java)
    }
}
