/*
 * Base class for the Robolectric UI tests. JUnit builds a new instance for each test, so each test
 * gets its own CatalogServer on a loopback port. ApiClient is pointed at that server during
 * construction, before any activity starts, and changes one test makes to the catalogue never
 * reach another. Subclasses start MainActivity with launch() or openLink(), find nodes by text or
 * content description, and stop() closes both the activity and the server.
 */
package com.veltetec.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.veltetec.app.data.api.ApiClient
import com.veltetec.app.util.PrefsManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.CatalogServer

/** Runs the catalogue stub on a loopback port, points ApiClient at it, and launches MainActivity. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * The rule is empty because the activity is started by ActivityScenario in launch(), not by
     * the rule.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    val server = CatalogServer().also { ApiClient.baseUrl = it.url }
    val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * This is set only by launch(). A later launch overwrites it without closing the earlier
     * activity.
     */
    lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun stop() {
        // Tests that never launch leave scenario unset, hence the check. The activity is closed
        // before the server is stopped.
        if (::scenario.isInitialized) scenario.close()
        server.stop()
    }

    fun launch(intent: Intent = Intent(context, MainActivity::class.java)) {
        scenario = ActivityScenario.launch(intent)
    }

    /**
     * The explicit component delivers the VIEW intent straight to MainActivity, without resolving
     * the link against other activities.
     */
    fun openLink(link: String) = launch(Intent(Intent.ACTION_VIEW, Uri.parse(link), context, MainActivity::class.java))

    /**
     * Polls for up to 10 s until at least one node's text equals [text] exactly. Matching all
     * nodes means a duplicate does not fail the wait.
     */
    fun waitFor(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Scrolls the screen's list to [text], for items below the first screenful. */
    fun scrollTo(text: String) = rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(text))

    /** Clicks [text], first scrolled into view where it lies in a scrolling form or list. */
    fun click(text: String) {
        val node = rule.onNodeWithText(text)
        // onNodeWithText throws unless exactly one node matches. performScrollTo is attempted only
        // when some ancestor can scroll.
        if (hasAnyAncestor(hasScrollAction()).matches(node.fetchSemanticsNode())) node.performScrollTo()
        node.performClick()
    }

    fun tab(description: String) = rule.onNodeWithContentDescription(description).performClick()

    /**
     * performTextInput adds to whatever the field already holds; it does not clear it first.
     */
    fun type(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)

    fun login(username: String, password: String) {
        // Logs in through the API rather than the screens. The PrefsManager setter stores the
        // token and hands it to ApiClient, so both later direct calls and the next launched
        // activity carry it.
        PrefsManager(context).authToken = runBlocking { ApiClient.api.login(mapOf("username" to username, "password" to password)).accessToken }
    }
}
