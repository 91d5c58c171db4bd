package com.veltetec.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.veltetec.app.R
import com.veltetec.app.util.PrefsManager
import kotlin.math.roundToInt

@Composable
fun SettingsScreen(onNavigateTo: (String) -> Unit, prefs: PrefsManager = LocalContext.current.let { remember(it) { PrefsManager(it) } }) = Column {
    val downloadThreads = remember { mutableIntStateOf(prefs.downloadThreads) }
    LazyColumn(content = SettingsLazyListContent(downloadThreads, prefs))
    HorizontalDivider()
    // Each route is one that MainApp's graph declares.
    listOf("Войти" to "login", "Забыли пароль?" to "forgot-password", "Мои приложения" to "my-apps", "О приложении" to "about")
        .forEach { (label, route) -> ListItem(headlineContent = { Text(label) }, modifier = Modifier.clickable { onNavigateTo(route) }) }
}

@Composable
fun SettingsScreen(navController: NavHostController, prefs: PrefsManager) = SettingsScreen({ route -> navController.navigate(route) }, prefs)

/** The download settings' heading; it captures no state, so the one lambda serves every list. */
internal val DownloadSettingsHeading: @Composable LazyItemScope.() -> Unit = {
    Text("Загрузки", Modifier.padding(16.dp, 8.dp), style = MaterialTheme.typography.titleMedium)
}

@Composable
fun DownloadThreadsItem(downloadThreads: MutableIntState, prefs: PrefsManager) = Column(Modifier.padding(16.dp, 0.dp)) {
    Text("Частей при загрузке: ${downloadThreads.intValue}")
    Slider(
        value = downloadThreads.intValue.toFloat(),
        onValueChange = {
            downloadThreads.intValue = it.roundToInt()
            prefs.downloadThreads = downloadThreads.intValue
        },
        valueRange = 1f..8f,
        steps = 6,
    )
}

@Composable
fun AboutScreen() = Column(Modifier.padding(16.dp)) {
    val context = LocalContext.current
    val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
    Text(context.getString(R.string.app_name), style = MaterialTheme.typography.titleLarge)
    Text("Версия $version")
    Text("Каталог приложений: поиск, загрузка и публикация приложений для Android.")
}
