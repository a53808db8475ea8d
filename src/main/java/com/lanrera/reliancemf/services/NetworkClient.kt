package com.lanrera.reliancemf.services

import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

class NetworkClient {

    companion object {

        // SHOULD BE TURNED TO LEVEL.NONE ON PUBLISHING
        private val sLogLevel: HttpLoggingInterceptor.Level = HttpLoggingInterceptor.Level.NONE

        // The log server; a setting can point it elsewhere (it must end in a slash).
        @JvmStatic
        var baseUrl: String = "https://relmf.com/rmf/mowblyserver/"

        // The logs sent need no answer; a failure is only logged.
        @JvmStatic
        val logCallback: Callback<ResponseBody> = object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {}

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Log.e("NetworkClient", "Sending logs failed: " + t.message)
            }
        }

        @JvmStatic
        fun create(): LogRequestAPI {
            // The base URL must end in a slash for Retrofit. No converter factory is needed
            // because the built-in converters handle ResponseBody.
            return Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient())
                .build()
                .create(LogRequestAPI::class.java)
        }

        private fun okHttpClient(): OkHttpClient {
            return OkHttpClient.Builder().addInterceptor(getLogInterceptor()).build()
        }

        private fun getLogInterceptor(): HttpLoggingInterceptor {
            // With level NONE this interceptor logs nothing.
            return HttpLoggingInterceptor().setLevel(sLogLevel)
        }
    }


}
