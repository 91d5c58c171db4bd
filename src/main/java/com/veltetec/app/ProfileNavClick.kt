/*
 * Click callback for the profile tab. It navigates the controller to the "profile" route through
 * the navigateSingleTop helper.
 */
package com.veltetec.app

import androidx.navigation.NavHostController

internal class ProfileNavClick(navController: NavHostController) : () -> Unit {
    private val navController: NavHostController

    init {
        this.navController = navController
    }

    override fun invoke() {
        this.navController.navigateSingleTop("profile")
    }
}
