/*
 * Supplies the login destination's content for the navigation host, ignoring the animated scope
 * and back-stack entry. LoginScreen receives the controller, the preferences and a
 * LoginLoginRefresh bound to the shared isLoggedIn state.
 */
package com.veltetec.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.veltetec.app.ui.screens.LoginScreen
import com.veltetec.app.util.PrefsManager

internal class LoginScreenEntry(
    navController: NavHostController,
    prefs: PrefsManager,
    isLoggedIn: MutableState<Boolean>
) {
    /**
     * Owned by the caller. LoginScreen never receives it directly and can change it only by
     * invoking the refresh callback.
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
        // A fresh callback object is built on each recomposition, but every instance writes to the
        // same isLoggedIn, so it makes no difference which one LoginScreen calls.
        LoginScreen(this.navController, this.prefs, LoginLoginRefresh(this.prefs, this.isLoggedIn))
    }
}
