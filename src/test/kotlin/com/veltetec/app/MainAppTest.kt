/*
 * Checks the shell of the app: the first screen, each bottom tab and its selected state, both
 * deep-link forms, and how a refused API call is shown.
 */
package com.veltetec.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.veltetec.app.data.api.ApiClient
import org.junit.Assert.assertEquals
import org.junit.Test

class MainAppTest : AppTest() {
    /** The README's start command runs this one: it prints what the first screen shows. */
    @Test
    fun startsOnHome() {
        launch()
        waitFor("Популярные")
        rule.onNodeWithContentDescription("Главная").assertIsSelected()
        println(rule.onRoot().printToString())
    }

    @Test
    fun eachTabOpensItsScreenAndShowsSelected() {
        launch()
        // Each pair is a tab's description and a text its screen shows. The list ends on Home, so
        // returning to the first tab is checked too.
        for ((description, text) in listOf(
            "Категории" to "Игры", "Загрузить" to "Войдите, чтобы загружать приложения", "Настройки" to "Частей при загрузке: 4",
            "Профиль" to "Вы не вошли в аккаунт", "Главная" to "Популярные",
        )) {
            tab(description)
            waitFor(text)
            rule.onNodeWithContentDescription(description).assertIsSelected()
        }
    }

    @Test
    fun bothDeepLinksOpenTheAppsDetail() {
        for (link in listOf("fodis3app://app/com.nord.chess", "https://apps.catalog.example/app/com.nord.chess")) {
            // Each link must resolve to exactly one activity before it is opened.
            assertEquals(1, context.packageManager.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse(link)), 0).size)
            openLink(link)
            waitFor("Шахматы против компьютера")
            // Closed before the next link because launch() replaces scenario.
            scenario.close()
        }
    }

    @Test
    fun aRefusedCallShowsTheServersReason() {
        // No CatalogServer route matches under this prefix, so every call gets the 404 refusal,
        // and the screen shows its detail text.
        ApiClient.baseUrl = server.url + "missing/"
        launch()
        waitFor("Не найдено")
    }
}
