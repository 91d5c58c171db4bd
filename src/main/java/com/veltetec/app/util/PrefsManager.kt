package com.veltetec.app.util

import android.content.Context
import com.veltetec.app.data.api.ApiClient

/**
 * The stored login and settings. The token is also handed to ApiClient, so every request carries
 * the logged-in user's token.
 */
class PrefsManager(context: Context) {
    private val prefs = context.getSharedPreferences("fodis3app", Context.MODE_PRIVATE)

    init {
        ApiClient.authToken = authToken
    }

    var authToken: String?
        get() = prefs.getString("auth_token", null)
        set(value) {
            prefs.edit().putString("auth_token", value).apply()
            ApiClient.authToken = value
        }

    var downloadThreads: Int
        get() = prefs.getInt("download_threads", 4)
        set(value) = prefs.edit().putInt("download_threads", value).apply()

    fun isLoggedIn(): Boolean = authToken != null

    fun logout() {
        authToken = null
    }
}
