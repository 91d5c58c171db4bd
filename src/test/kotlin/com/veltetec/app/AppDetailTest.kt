/*
 * Checks the app detail screen, which each test opens through a deep link. It covers the app's
 * facts and reviews, posting a review and the rating that results, a failed refresh after posting,
 * a review without stars, and the version history after two uploads. Calls made straight through
 * ApiClient reach the same CatalogServer the screens read, so they serve both as setup and as
 * checks.
 */
package com.veltetec.app

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.veltetec.app.data.api.ApiClient
import kotlinx.coroutines.runBlocking
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class AppDetailTest : AppTest() {
    @Test
    fun theDetailShowsTheAppAndItsReviews() {
        openLink("fodis3app://app/com.nord.notes")
        waitFor("Studio Nord")
        rule.onAllNodesWithText("1.5 MB").onFirst().assertExists()
        // scrollTo throws when the list holds no such item, so each call also asserts that the
        // text is present.
        for (text in listOf("• android.permission.INTERNET", "Отзывы (1)", "Просто и удобно")) scrollTo(text)
        // The first activity is closed before the second link is opened, because launch() replaces
        // scenario and stop() closes only the last one.
        scenario.close()
        openLink("fodis3app://app/com.nord.words")
        waitFor("Скачать")
        scrollTo("Пока нет отзывов")
    }

    @Test
    fun aLoggedInUserPostsAReviewAndTheRatingUpdates() {
        login("anna", "anna123")
        openLink("fodis3app://app/com.nord.words")
        waitFor("Скачать")
        scrollTo("Написать отзыв")
        click("Написать отзыв")
        rule.onNodeWithContentDescription("3 ★").performClick()
        type("Отзыв", "Полезно")
        click("Отправить")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Ваш отзыв").fetchSemanticsNodes().isEmpty() }
        // The dialog closes once the review is posted; the app, fetched last, then shows it.
        rule.waitUntil(10_000) { runCatching { scrollTo("1 отз.") }.isSuccess }
        scrollTo("Полезно")
        scrollTo("Отзывы (1)")
        scrollTo("1 отз.")
        // With one 3-star review, the server's average is 3 / 1 = 3.0.
        rule.onNodeWithText("3.0").assertExists()
    }

    @Test
    fun aPostedReviewClosesTheDialogAndAFailedRefreshIsShown() {
        login("anna", "anna123")
        openLink("fodis3app://app/com.nord.words")
        waitFor("Скачать")
        scrollTo("Написать отзыв")
        click("Написать отзыв")
        rule.onNodeWithContentDescription("4 ★").performClick()
        // The review is accepted, and the refresh that follows fails.
        val failing = MockWebServer().apply { enqueue(MockResponse().setBody("{}")); enqueue(MockResponse().setResponseCode(500)) }
        ApiClient.baseUrl = failing.url("/").toString()
        click("Отправить")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Ваш отзыв").fetchSemanticsNodes().isEmpty() }
        // The toast shows the failed call's status code and reason phrase.
        assertEquals("HTTP 500 Server Error", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aReviewWithoutAStarIsNotSent() {
        login("anna", "anna123")
        openLink("fodis3app://app/com.nord.words")
        waitFor("Скачать")
        scrollTo("Написать отзыв")
        click("Написать отзыв")
        type("Отзыв", "Без оценки")
        click("Отправить")
        rule.onNodeWithText("Ваш отзыв").assertExists()
        // With no star the dialog stays open and nothing reaches the server, which still reports
        // zero reviews for the app.
        assertEquals(0, runBlocking { ApiClient.api.getReviews("com.nord.words").total })
        click("Отмена")
        rule.onNodeWithText("Ваш отзыв").assertDoesNotExist()
    }

    @Test
    fun versionHistoryListsBothUploadsOfAPackage() {
        login("studio", "studio123")
        // Two uploads of one package name: the server gives each upload the previous version code
        // plus one. So 1.0 gets code 1 and 1.1 gets code 2, which the history shows as "1.0 (1)"
        // and "1.1 (2)".
        for (version in listOf("1.0", "1.1")) runBlocking {
            ApiClient.api.uploadApp(
                MultipartBody.Part.createFormData("file", "weather.apk", version.toByteArray().toRequestBody()),
                mapOf("name" to "Погода", "package_name" to "com.nord.weather", "version_name" to version).mapValues { it.value.toRequestBody() },
            )
        }
        openLink("fodis3app://app/com.nord.weather")
        waitFor("История версий")
        click("История версий")
        waitFor("1.0 (1)")
        // onFirst tolerates the label appearing on more than one node.
        rule.onAllNodesWithText("1.1 (2)").onFirst().assertExists()
    }
}
