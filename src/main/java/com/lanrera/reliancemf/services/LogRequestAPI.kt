/*
 * Declares a Retrofit form POST that sends an app name, module and data string to a
 * request-logging endpoint.
 */
package com.lanrera.reliancemf.services

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface  LogRequestAPI {
    /**
     * Each field is sent URL-encoded in the request body, and the relative path is resolved
     * against Retrofit's base URL.
     */
    @FormUrlEncoded
    @POST("RequestLogger/rmf/prod/SimplySave/")
    fun sendLogs(
        @Field("appname") appName: String,
        @Field("module") module: String,
        @Field("data") data: String
    ): Call<ResponseBody>
}
