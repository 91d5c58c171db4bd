/*
 * Provides the settings destination's content by handing the stored controller and preferences to
 * SettingsScreen, ignoring the animated scope and back-stack entry. Unlike the login, profile and
 * upload entries, it takes no isLoggedIn state and passes no refresh callback.
 */
package com.veltetec.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.veltetec.app.ui.screens.SettingsScreen
import com.veltetec.app.util.PrefsManager

internal class SettingsScreenEntry(navController: NavHostController, prefs: PrefsManager) {
    private val navController: NavHostController
    private val prefs: PrefsManager

    init {
        this.navController = navController
        this.prefs = prefs
    }

    @Composable
    fun invoke(animatedContentScope: AnimatedContentScope, navBackStackEntry: NavBackStackEntry) {
        SettingsScreen(this.navController, this.prefs)
    }
}
