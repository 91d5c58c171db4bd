/*
 * Groups three app lists (popular, newest and top-rated), with Gson mapping the top_rated key to
 * topRated.
 */
package com.veltetec.app.data.models

import com.google.gson.annotations.SerializedName

data class FeaturedResponse(
    val popular: List<AppInfo>,
    val newest: List<AppInfo>,
    @SerializedName("top_rated") val topRated: List<AppInfo>
)
