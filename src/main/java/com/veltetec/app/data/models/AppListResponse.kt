/*
 * Holds one page of app listings together with its total, page and limit values.
 */
package com.veltetec.app.data.models

data class AppListResponse(
    val total: Int,
    val page: Int,
    val limit: Int,
    val apps: List<AppInfo>
)
