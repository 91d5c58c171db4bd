/*
 * A no-argument click handler that opens the "settings" tab through navigateSingleTop.
 */
package com.veltetec.app

import androidx.navigation.NavHostController

internal class SettingsNavClick(
    private val navController: NavHostController,
) : () -> Unit {

    override fun invoke(): Unit =
        navController.navigateSingleTop("settings")
}
