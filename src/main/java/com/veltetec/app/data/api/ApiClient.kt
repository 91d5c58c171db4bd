package com.veltetec.app.data.api

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /** The catalogue server; every request, downloads included, is built from this address. */
    var baseUrl = "https://apps.example/"
        set(value) {
            field = value
            api = create()
        }

    /** Sent as `Authorization: Bearer` while set; PrefsManager keeps it equal to the stored token. */
    @Volatile
    var authToken: String? = null

    private val client = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val token = authToken
            val request = chain.request()
            chain.proceed(if (token == null) request else request.newBuilder().header("Authorization", "Bearer $token").build())
        }
        .build()

    var api: ApiService = create()
        private set

    private fun create(): ApiService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)

    fun downloadClient(): OkHttpClient = client
}
