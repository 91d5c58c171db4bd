/*
 * Checks Settings: the download-parts slider is saved and used by the next download, and each row
 * opens its screen.
 */
package com.veltetec.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performSemanticsAction
import com.veltetec.app.data.api.ApiClient
import com.veltetec.app.download.DownloadManager
import com.veltetec.app.ui.screens.AppDownloadAction
import com.veltetec.app.util.PrefsManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class SettingsTest : AppTest() {
    @Test
    fun theThreadCountPersistsAndTheNextDownloadUsesIt() {
        launch()
        tab("Настройки")
        // The slider is found by its SetProgress action and set to 2 directly, without dragging.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(2f) }
        waitFor("Частей при загрузке: 2")
        val prefs = PrefsManager(context)
        assertEquals(2, prefs.downloadThreads)
        val manager = DownloadManager(context)
        // AppDownloadAction is invoked directly with the server's app record and a PrefsManager
        // read fresh from storage.
        AppDownloadAction(manager, runBlocking { ApiClient.api.getApp("com.nord.notes") }, prefs)()
        // The first state with a known total size must report the stored 2 parts.
        assertEquals(2, runBlocking { manager.state.first { it.totalSize > 0 } }.threads)
    }

    @Test
    fun eachRowOpensItsRoute() {
        launch()
        for ((row, text) in listOf("Войти" to "Вход", "Забыли пароль?" to "Восстановление пароля", "Мои приложения" to "Вы не вошли в аккаунт", "О приложении" to "Версия 1.0")) {
            tab("Настройки")
            click(row)
            waitFor(text)
        }
    }
}
