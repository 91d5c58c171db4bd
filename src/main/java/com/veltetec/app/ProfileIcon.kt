/*
 * Draws the profile tab icon for the bottom bar. It is filled only when its route equals
 * "profile", and outlined for any other route or an empty one.
 */
package com.veltetec.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class ProfileIcon(
    private val currentRoute: String,
) {

    @Composable
    operator fun invoke() {
        Icon(
            imageVector = if (currentRoute == "profile") Icons.Filled.Person else Icons.Outlined.Person,
            contentDescription = "Профиль",
        )
    }
}
