/*
 * Draws the home tab icon for the bottom bar. It is filled only when its route equals "home", and
 * outlined for any other route or an empty one.
 */
package com.veltetec.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class HomeIcon(
    private val currentRoute: String,
) {

    @Composable
    operator fun invoke() {
        Icon(
            imageVector = if (currentRoute == "home") Icons.Filled.Home else Icons.Outlined.Home,
            contentDescription = "Главная",
        )
    }
}
