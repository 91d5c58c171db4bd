/*
 * Draws the settings tab icon from the route captured at construction. A null route falls to the
 * outlined branch, since only the exact string "settings" selects the filled one.
 */
package com.veltetec.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class SettingsNavIcon(currentRoute: String?) {
    private val currentRoute: String?

    init {
        this.currentRoute = currentRoute
    }

    // Filled icon while the settings tab is selected, outlined otherwise
    @Composable
    fun invoke() {
        val imageVector = if (this.currentRoute == "settings") {
            Icons.Filled.Settings
        } else {
            Icons.Outlined.Settings
        }

        // The second argument is the content description reported to accessibility services.
        Icon(imageVector, "Настройки")
    }
}
