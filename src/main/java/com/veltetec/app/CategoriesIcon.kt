/*
 * Draws the categories tab icon for the bottom bar. It is filled when the route it was built with
 * equals "categories", and outlined otherwise, including for an empty route.
 */
package com.veltetec.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.outlined.Category
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class CategoriesIcon(
    private val currentRoute: String,
) {

    @Composable
    operator fun invoke() {
        Icon(
            imageVector = if (currentRoute == "categories") Icons.Filled.Category else Icons.Outlined.Category,
            contentDescription = "Категории",
        )
    }
}
