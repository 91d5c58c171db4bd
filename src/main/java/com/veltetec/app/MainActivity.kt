/*
 * Builds the app shell: the activity creates the preferences object and the downloads notification
 * channel, then passes the prefs and its launch intent to MainApp. MainApp owns one
 * NavHostController that the bottom bar, the deep-link effect and every screen callback share, so
 * all navigation goes through it. The bottom bar reads the current back-stack route to choose its
 * selected tab and icons, and tab clicks go through navigateSingleTop. Login and logout write to
 * prefs and flip the remembered login flag, and screens read prefs.authToken whenever they
 * compose.
 */
package com.veltetec.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.veltetec.app.ui.screens.AboutScreen
import com.veltetec.app.ui.screens.AppDetailScreen
import com.veltetec.app.ui.screens.CategoriesScreen
import com.veltetec.app.ui.screens.CategoryScreen
import com.veltetec.app.ui.screens.ForgotPasswordScreen
import com.veltetec.app.ui.screens.HomeScreen
import com.veltetec.app.ui.screens.LoginScreen
import com.veltetec.app.ui.screens.MyAppsScreen
import com.veltetec.app.ui.screens.ProfileScreen
import com.veltetec.app.ui.screens.RegisterScreen
import com.veltetec.app.ui.screens.SearchScreen
import com.veltetec.app.ui.screens.SettingsScreen
import com.veltetec.app.ui.screens.UploadAppScreen
import com.veltetec.app.ui.screens.VersionHistoryScreen
import com.veltetec.app.util.PrefsManager
import kotlinx.coroutines.flow.first

/**
 * The start: makes the prefs and the "downloads" channel DownloadService posts to, then shows
 * MainApp with the launch intent.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = PrefsManager(this)
        // Creating a channel whose id already exists keeps the user's settings for it, so
        // repeating this on each onCreate does not reset them. Low importance posts without sound.
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel("downloads", "Загрузки", NotificationManager.IMPORTANCE_LOW)
        )
        // The intent passed in is the one that started this activity, and MainApp uses it only in
        // its deep-link effect.
        setContent { MaterialTheme { MainApp(prefs, intent) } }
    }
}

/**
 * Hosts the whole UI: a Scaffold whose bottom bar follows the current back-stack route and whose
 * content is the NavHost with every destination, starting at home.
 */
@Composable
fun MainApp(prefs: PrefsManager, intent: Intent?) {
    val navController = rememberNavController()
    // remember reads prefs.isLoggedIn() only on first composition; after that only the login and
    // logout callbacks below change it.
    val isLoggedIn = remember { mutableStateOf(prefs.isLoggedIn()) }

    // Handle deep links
    LaunchedEffect(intent) {
        // Keyed on the intent, so this runs again only when a different intent is passed. A null
        // intent or one without data does nothing. NavHost is composed later, inside the Scaffold, so
        // this waits for its graph's first entry before navigating.
        navController.currentBackStackEntryFlow.first()
        intent?.data?.let { uri ->
            when {
                // Matches only when both the scheme and the host match, and the first path segment
                // is the app id. A link with host app and path /42 opens detail/42, while an empty
                // path does nothing.
                uri.scheme == "fodis3app" && uri.host == "app" -> {
                    uri.pathSegments.firstOrNull()?.let { appId ->
                        navController.navigate("detail/$appId")
                    }
                }
                // This branch checks only the host, so any scheme matches. The path must start
                // with app: /app/42 opens detail/42, while /app or /other/42 goes nowhere. A link
                // that matches neither branch is ignored.
                uri.host == "apps.catalog.example" -> {
                    val segments = uri.pathSegments
                    if (segments.firstOrNull() == "app") {
                        segments.getOrNull(1)?.let { appId ->
                            navController.navigate("detail/$appId")
                        }
                    }
                }
            }
        }
    }

    Scaffold(
        bottomBar = {
            NavigationBar {
                // Collecting the back stack as state makes the bar recompose after every
                // navigation. The route is the declared pattern, so on a detail screen it is
                // detail/{id} and no tab is selected. Before the graph has an entry the route is
                // null, which the icons receive as an empty string, so they draw outlined.
                val navBackStackEntry by navController.currentBackStackEntryAsState()
                val currentRoute = navBackStackEntry?.destination?.route

                NavigationBarItem(
                    selected = currentRoute == "home",
                    onClick = HomeNavClick(navController = navController),
                    icon = { HomeIcon(currentRoute = currentRoute ?: "")() }
                )

                NavigationBarItem(
                    selected = currentRoute == "categories",
                    onClick = CategoriesNavClick(navController = navController),
                    icon = { CategoriesIcon(currentRoute = currentRoute ?: "")() }
                )

                NavigationBarItem(
                    selected = currentRoute == "upload",
                    onClick = UploadNavClick(navController = navController),
                    icon = { UploadIcon(currentRoute = currentRoute ?: "")() }
                )

                NavigationBarItem(
                    selected = currentRoute == "settings",
                    onClick = SettingsNavClick(navController = navController),
                    icon = { Icon(if (currentRoute == "settings") Icons.Filled.Settings else Icons.Outlined.Settings, "Настройки") }
                )

                // Unlike the other tabs, this one passes a lambda instead of a handler class, but
                // it makes the same navigateSingleTop call.
                NavigationBarItem(
                    selected = currentRoute == "profile",
                    onClick = { navController.navigateSingleTop("profile") },
                    icon = { ProfileIcon(currentRoute = currentRoute ?: "")() }
                )
            }
        }
    ) { padding ->
        NavHost(
            navController = navController,
            startDestination = "home",
            modifier = Modifier.padding(padding)
        ) {
            composable("home") {
                // The search text is URI-encoded so characters such as ? or & stay inside the
                // optional query argument of the search route.
                HomeScreen(
                    onAppClick = { appId -> navController.navigate("detail/$appId") },
                    onSearchClick = { query -> navController.navigate("search?query=${Uri.encode(query)}") }
                )
            }
            composable("categories") {
                CategoriesScreen(
                    onCategoryClick = { name -> navController.navigate("category/${Uri.encode(name)}") }
                )
            }
            // A missing argument falls back to an empty string instead of null, here and in the
            // other argument routes below.
            composable("category/{name}") { backStackEntry ->
                val name = backStackEntry.arguments?.getString("name") ?: ""
                CategoryScreen(category = name, onAppClick = { id -> navController.navigate("detail/$id") })
            }
            composable("detail/{id}") { backStackEntry ->
                val id = backStackEntry.arguments?.getString("id") ?: ""
                AppDetailScreen(appId = id, authToken = prefs.authToken, onVersionHistoryClick = { navController.navigate("version-history/$id") })
            }
            composable("search?query={query}") { backStackEntry ->
                val query = backStackEntry.arguments?.getString("query") ?: ""
                SearchScreen(query = query, onAppClick = { id -> navController.navigate("detail/$id") })
            }
            composable("login") {
                // The token is stored before the flag flips and before navigating, so the profile
                // screen reads the new token. Popping login inclusively means Back from profile
                // does not return to the login form.
                LoginScreen(
                    onLoginSuccess = { token ->
                        prefs.authToken = token
                        isLoggedIn.value = true
                        navController.navigate("profile") { popUpTo("login") { inclusive = true } }
                    },
                    onRegisterClick = { navController.navigate("register") }
                )
            }
            composable("register") {
                RegisterScreen(
                    onRegisterSuccess = { navController.navigate("login") },
                    onLoginClick = { navController.navigate("login") }
                )
            }
            // Inclusive popUpTo of home empties the back stack, so Back cannot return to the
            // logged-out profile.
            composable("profile") {
                // Logout clears the stored login through prefs, then flips the flag and goes home.
                ProfileScreen(authToken = prefs.authToken, onLogout = {
                    prefs.logout()
                    isLoggedIn.value = false
                    navController.navigate("home") { popUpTo("home") { inclusive = true } }
                })
            }
            composable("upload") {
                UploadAppScreen(authToken = prefs.authToken)
            }
            composable("my-apps") {
                MyAppsScreen(authToken = prefs.authToken, onAppClick = { id -> navController.navigate("detail/$id") })
            }
            composable("about") {
                AboutScreen()
            }
            composable("version-history/{appId}") { backStackEntry ->
                val appId = backStackEntry.arguments?.getString("appId") ?: ""
                VersionHistoryScreen(appId = appId)
            }
            composable("forgot-password") {
                // popBackStack returns to whichever entry opened this screen.
                ForgotPasswordScreen(onBack = { navController.popBackStack() })
            }
            composable("settings") {
                // Settings passes route strings straight to navigate, so each one must match a
                // pattern declared in this graph. Navigation throws IllegalArgumentException for
                // an unknown route.
                SettingsScreen(onNavigateTo = { route -> navController.navigate(route) })
            }
        }
    }
}

/**
 * Opens a top-level tab. It pops back to the graph's start entry but keeps that entry, so the
 * stack holds the start entry plus the tab, and launchSingleTop stops a second copy when the tab
 * is already on top. Example: with home, detail/5 on the stack, tapping categories leaves home,
 * categories, and tapping categories again changes nothing. Tapping home leaves just home.
 */
fun NavHostController.navigateSingleTop(route: String) {
    navigate(route) {
        popUpTo(graph.startDestinationId) { inclusive = false }
        launchSingleTop = true
        // restoreState brings back state for this route only if an earlier pop saved it with
        // saveState.
        restoreState = true
    }
}
