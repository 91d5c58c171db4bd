/*
 * Carries a user's id, username and display name, and serves as the author type in ReviewInfo;
 * Gson maps the display_name key to displayName.
 */
package com.veltetec.app.data.models

import com.google.gson.annotations.SerializedName

data class DeveloperInfo(
    val id: Int,
    val username: String,
    @SerializedName("display_name") val displayName: String
)
