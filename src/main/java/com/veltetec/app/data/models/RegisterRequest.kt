/*
 * Carries the username, email, password and display name for sign-up; Gson uses the display_name
 * key, and displayName defaults to empty.
 */
package com.veltetec.app.data.models

import com.google.gson.annotations.SerializedName

data class RegisterRequest(
    val username: String,
    val email: String,
    val password: String,
    @SerializedName("display_name") val displayName: String = ""
)
