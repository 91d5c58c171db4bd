/*
 * Describes a user profile, with Gson mapping the display_name, avatar_url, is_developer and
 * created_at keys. Every field except id, username and displayName has a constructor default, so
 * callers may omit them.
 */
package com.veltetec.app.data.models

import com.google.gson.annotations.SerializedName

data class UserInfo(
    val id: Int,
    val username: String,
    @SerializedName("display_name") val displayName: String,
    val email: String = "",
    val bio: String = "",
    @SerializedName("avatar_url") val avatarUrl: String = "",
    @SerializedName("is_developer") val isDeveloper: Boolean = false,
    @SerializedName("created_at") val createdAt: String = ""
)
