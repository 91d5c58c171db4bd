/*
 * Checks browsing the seeded catalogue: Home opening a detail, a search that returns only matching
 * apps, and category lists, including a category whose name holds a slash.
 */
package com.veltetec.app

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import org.junit.Test

class BrowseTest : AppTest() {
    @Test
    fun homeListsAppsAndATapOpensTheDetail() {
        launch()
        waitFor("Популярные")
        // onFirst tolerates the same app appearing in more than one Home section.
        rule.onAllNodesWithText("Шахматы").onFirst().performClick()
        waitFor("Шахматы против компьютера")
    }

    @Test
    fun searchFindsOnlyTheMatchingApp() {
        launch()
        type("Поиск", "шахм")
        // The IME action submits the query, and the results screen repeats it in its title.
        rule.onNodeWithText("Поиск").performImeAction()
        waitFor("Поиск: шахм")
        waitFor("Шахматы")
        rule.onNodeWithText("Заметки").assertDoesNotExist()
    }

    @Test
    fun aCategoryShowsOnlyItsApps() {
        launch()
        tab("Категории")
        waitFor("Инструменты")
        click("Инструменты")
        waitFor("Файлы")
        rule.onNodeWithText("Заметки").assertExists()
        // Notes is in this category and Chess is not, which shows the list is filtered.
        rule.onNodeWithText("Шахматы").assertDoesNotExist()
        // A slash in the name stays inside the route's one argument.
        tab("Категории")
        click("Учёба/Языки")
        waitFor("Слова")
    }
}
