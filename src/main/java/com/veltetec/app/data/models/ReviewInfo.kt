/*
 * Holds one review with its rating, text and DeveloperInfo author; Gson maps the created_at key to
 * createdAt, which is kept as a string.
 */
package com.veltetec.app.data.models

import com.google.gson.annotations.SerializedName

data class ReviewInfo(
    val id: Int,
    val rating: Int,
    val text: String = "",
    val user: DeveloperInfo,
    @SerializedName("created_at") val createdAt: String = ""
)
