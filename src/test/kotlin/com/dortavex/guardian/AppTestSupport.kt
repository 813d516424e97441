package com.dortavex.guardian

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasText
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
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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

    fun launch(intent: Intent = Intent(app(), MainActivity::class.java)): ActivityScenario<MainActivity> =
        ActivityScenario.launch(intent)

    /** Launches signed in as these children (the last one active) and waits for its dashboard. */
    fun launchSignedIn(vararg studentIds: String): ActivityScenario<MainActivity> {
        val name = studentIds.map { signIn(it) }.last().student!!.displayName
        return launch().also { compose.waitForText(name) }
    }

    fun openDrawerItem(title: String) {
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.waitForText(title)
        compose.onNode(hasText(title) and androidx.compose.ui.test.hasClickAction()).performClick()
    }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.clickText(text: String) = onNodeWithText(text).performClick()
