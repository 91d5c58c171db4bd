/*
 * Builds the five bottom navigation items inside a caller-supplied RowScope. Each item's selected
 * flag and icon come from the current back-stack entry's route. Each click goes through a per-tab
 * callback object that holds the same controller.
 */
package com.veltetec.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState

internal class NavigationBarContent(navController: NavHostController) {
    private val navController: NavHostController

    init {
        this.navController = navController
    }

    // Bottom bar items; the item matching the current route is shown as selected
    @Composable
    fun invoke(rowScope: RowScope) {
        // currentBackStackEntryAsState exposes the back stack as Compose state, so reading .value
        // here recomposes the bar whenever the top entry changes.
        val backStackEntry = this.navController.currentBackStackEntryAsState().value
        // This is null before any destination is on the back stack. No item then matches, and all
        // five render unselected.
        val currentRoute: String? = backStackEntry?.destination?.route

        // Selection is an exact string comparison, so a route template such as "home/{id}" would
        // not mark this item selected.
        rowScope.NavigationBarItem(selected = currentRoute == "home", onClick = HomeNavClick(this.navController), icon = { HomeIcon(currentRoute ?: "").invoke() }, label = { Text("Главная") })
        rowScope.NavigationBarItem(selected = currentRoute == "categories", onClick = CategoriesNavClick(this.navController), icon = { CategoriesIcon(currentRoute ?: "").invoke() }, label = { Text("Категории") })
        rowScope.NavigationBarItem(selected = currentRoute == "upload", onClick = UploadNavClick(this.navController), icon = { UploadIcon(currentRoute ?: "").invoke() }, label = { Text("Загрузить") })
        // SettingsNavIcon takes String?, so the route is passed as is. The other icons receive ""
        // in its place when it is null.
        rowScope.NavigationBarItem(selected = currentRoute == "settings", onClick = SettingsNavClick(this.navController), icon = { SettingsNavIcon(currentRoute).invoke() }, label = { Text("Настройки") })
        rowScope.NavigationBarItem(selected = currentRoute == "profile", onClick = ProfileNavClick(this.navController), icon = { ProfileIcon(currentRoute ?: "").invoke() }, label = { Text("Профиль") })
    }
}
