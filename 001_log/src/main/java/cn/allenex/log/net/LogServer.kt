/*
 * Declares the log server's two form-encoded POSTs for Retrofit. Both return an Observable of the
 * whole Response, so a caller sees the HTTP status, such as 401, as well as the parsed body.
 */
package cn.allenex.log.net

import cn.allenex.log.bean.LogAuthResult
import cn.allenex.log.bean.LogPostResult
import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST

/** The log server's two calls, sent as form fields. */
interface LogServer {
    @FormUrlEncoded
    @POST("auth")
    fun logAuth(
        @Field("account") account: String,
        @Field("password") password: String
    ): Observable<Response<LogAuthResult>>

    /**
     * The token goes in the Authorization header as "JWT <token>", and user_id is sent as decimal
     * text: 7 arrives as "7".
     */
    @FormUrlEncoded
    @POST("log")
    fun logPost(
        @Header("Authorization") authorization: String,
        @Field("app_name") appName: String,
        @Field("platform") platform: String,
        @Field("version") version: String,
        @Field("user_id") userId: Int,
        @Field("timestamp") timestamp: String,
        @Field("event") event: String,
        @Field("message") message: String
    ): Observable<Response<LogPostResult>>
}
