/*
 * Supplies the upload destination's content, ignoring the animated scope and back-stack entry.
 * UploadScreen receives the controller, the preferences and an UploadLoginRefresh that writes the
 * stored login flag into the isLoggedIn state given here.
 */
package com.veltetec.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.veltetec.app.ui.screens.UploadScreen
import com.veltetec.app.util.PrefsManager

internal class UploadScreenEntry(
    navController: NavHostController,
    prefs: PrefsManager,
    isLoggedIn: MutableState<Boolean>
) {
    /**
     * This is held by reference rather than copied, so writes made through the refresh callback
     * reach the caller's state.
     */
    private val isLoggedIn: MutableState<Boolean>
    private val navController: NavHostController
    private val prefs: PrefsManager

    init {
        this.navController = navController
        this.prefs = prefs
        this.isLoggedIn = isLoggedIn
    }

    @Composable
    fun invoke(animatedContentScope: AnimatedContentScope, navBackStackEntry: NavBackStackEntry) {
        // A new UploadLoginRefresh is created per recomposition. Each one targets the same prefs
        // and isLoggedIn, so the callback's effect does not change.
        UploadScreen(this.navController, this.prefs, UploadLoginRefresh(this.prefs, this.isLoggedIn))
    }
}
