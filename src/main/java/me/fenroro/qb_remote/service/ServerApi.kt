/*
 * Declares the two Retrofit calls: a form-encoded login, and an incremental main-data sync.
 */
package me.fenroro.qb_remote.service

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ServerApi {
    @POST("api/v2/auth/login")
    @FormUrlEncoded
    suspend fun login(@Field("username") username:String, @Field("password")password:String):String

    /**
     * `rid` is passed as a query parameter on each sync request.
     */
    @GET("api/v2/sync/maindata")
    suspend fun syncMainData(@Query("rid") rid: Int):MainData
}
