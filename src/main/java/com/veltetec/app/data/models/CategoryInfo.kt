/*
 * Holds one category; icon and description have constructor defaults, so callers may omit them.
 */
package com.veltetec.app.data.models

data class CategoryInfo(
    val id: Int,
    val name: String,
    val icon: String = "apps",
    val description: String = ""
)
