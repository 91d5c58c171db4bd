/*
 * A no-argument click handler that opens the "home" tab through navigateSingleTop.
 */
package com.veltetec.app

import androidx.navigation.NavHostController

internal class HomeNavClick(
    private val navController: NavHostController,
) : () -> Unit {

    override fun invoke(): Unit =
        navController.navigateSingleTop("home")
}
