/*
 * Carries an access token, its token type and the UserInfo it belongs to, mapped from snake_case
 * JSON keys.
 */
package com.veltetec.app.data.models

import com.google.gson.annotations.SerializedName

data class AuthResponse(
    @SerializedName("access_token")
    val accessToken: String,
    @SerializedName("token_type")
    val tokenType: String,
    val user: UserInfo
)
