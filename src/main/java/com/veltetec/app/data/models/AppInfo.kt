/*
 * Describes one app listing as read from JSON: its identity, package and version data, SDK range,
 * supported architectures and permissions, file size, hash and type, icon and screenshot URLs,
 * nested category and developer, download and rating figures, publish state and timestamps.
 */
package com.veltetec.app.data.models

import com.google.gson.annotations.SerializedName

data class AppInfo(
    val id: Int,
    @SerializedName("app_id")
    val appId: String,
    @SerializedName("package_name")
    val packageName: String = "",
    val name: String,
    @SerializedName("short_description")
    val shortDescription: String = "",
    val description: String = "",
    @SerializedName("version_name")
    val versionName: String = "1.0",
    @SerializedName("version_code")
    val versionCode: Int = 1,
    @SerializedName("min_sdk")
    val minSdk: Int = 21,
    @SerializedName("target_sdk")
    val targetSdk: Int = 34,
    val architectures: List<String> = emptyList(),
    val permissions: List<String> = emptyList(),
    @SerializedName("file_size")
    val fileSize: Long = 0,
    @SerializedName("file_hash")
    val fileHash: String = "",
    @SerializedName("file_type")
    val fileType: String = "apk",
    @SerializedName("icon_url")
    val iconUrl: String = "",
    val screenshots: List<String> = emptyList(),
    val category: CategoryInfo? = null,
    val developer: DeveloperInfo? = null,
    val downloads: Int = 0,
    val rating: Float = 0f,
    @SerializedName("rating_count")
    val ratingCount: Int = 0,
    @SerializedName("is_published")
    val isPublished: Boolean = true,
    @SerializedName("created_at")
    val createdAt: String = "",
    @SerializedName("updated_at")
    val updatedAt: String = "",
    @SerializedName("share_url")
    val shareUrl: String = ""
)
