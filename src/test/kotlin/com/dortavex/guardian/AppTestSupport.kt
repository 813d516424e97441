package com.dortavex.guardian

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dortavex.guardian.data.local.TokenManager
import com.dortavex.guardian.data.model.LoginResponse
import com.dortavex.guardian.data.repository.Result
import com.dortavex.guardian.data.repository.SchoolRepository
import com.dortavex.guardian.stub.SchoolBackendStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

fun app(): Application = ApplicationProvider.getApplicationContext()

/**
 * Starts the stand-in backend before anything loads the app's BuildConfig, then resets its data
 * and the stored session, so each test begins logged out against fresh seed data.
 */
class BackendRule : ExternalResource() {
    override fun before() {
        SchoolBackendStub.start()
        SchoolBackendStub.reset()
        runBlocking { TokenManager(app()).clearAll() }
        // The activity's view model factory keeps the first test's Application in a static field,
        // which would give later tests' view models an old Application and its preferences.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }
}

/** A test of the whole app: MainActivity under Robolectric against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /** Signs a child in through the app's own repository, as the login screen does. */
    fun signIn(studentId: String): LoginResponse = runBlocking {
        val result = SchoolRepository(TokenManager(app())).login(studentId, SchoolBackendStub.passwordOf(studentId))
        (result as Result.Success).data
    }

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    fun launch(intent: Intent = Intent(app(), MainActivity::class.java)): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent).also { scenarios += it }

    /** Destroys the test's activities, so no screen or view model of it acts in the next test. */
    @After
    fun closeActivities() = scenarios.forEach { it.close() }

    /** Launches signed in as these children (the last one active) and waits for its dashboard. */
    fun launchSignedIn(vararg studentIds: String): ActivityScenario<MainActivity> {
        val name = studentIds.map { signIn(it) }.last().student!!.displayName
        return launch().also { compose.waitForText(name) }
    }

    /** Opens the drawer with the top bar's menu and taps its item (not a tile or tab of that name). */
    fun openDrawerItem(title: String) {
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.waitForText(title)
        compose.onNode(hasText(title) and hasClickAction() and hasAnyAncestor(SemanticsMatcher.keyIsDefined(SemanticsProperties.PaneTitle)))
            .performClick()
    }
}

/** Waits for the condition, running what the app has posted to the (paused) main looper meanwhile. */
fun ComposeTestRule.waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) =
    waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idle(); condition() }

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) =
    waitFor(timeoutMs) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.clickText(text: String) = onNodeWithText(text).performClick()

/** Not in the closed drawer, which stays composed off screen. */
val onScreen = SemanticsMatcher("on screen") { it.boundsInRoot.left >= 0 }

/** The bottom bar's items: the only selectable group on screen. */
val inBottomBar = hasAnyAncestor(SemanticsMatcher.keyIsDefined(SemanticsProperties.SelectableGroup))

fun ComposeTestRule.tapTab(title: String) = onNode(hasText(title) and inBottomBar).performClick()
