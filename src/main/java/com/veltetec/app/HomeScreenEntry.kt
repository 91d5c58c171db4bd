/*
 * Adapts the navigation host's composable content signature to HomeScreen. The animated scope and
 * back-stack entry are accepted but ignored, and only the controller stored at construction is
 * passed on.
 */
package com.veltetec.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.veltetec.app.ui.screens.HomeScreen

internal class HomeScreenEntry(navController: NavHostController) {
    private val navController: NavHostController

    init {
        this.navController = navController
    }

    @Composable
    fun invoke(animatedContentScope: AnimatedContentScope, navBackStackEntry: NavBackStackEntry) {
        HomeScreen(this.navController)
    }
}
