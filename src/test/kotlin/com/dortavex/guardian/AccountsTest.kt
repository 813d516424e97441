/*
 * Robolectric UI tests for sign-in and multi-child accounts: login validation, restoring a stored
 * session, reading the older single-account storage, adding, switching and removing children,
 * logout, expired tokens and per-child push token registration. Each test drives the app through
 * the compose rule and AppTest helpers. It then checks the accounts in TokenManager's store, the
 * requests the backend stub recorded and PushTokenRegistrar's flags. Students 101 and 102 sign in
 * as S1001 and S1002 and stand for the two children throughout.
 */
package com.dortavex.guardian

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.dortavex.guardian.data.local.TokenManager
import com.dortavex.guardian.data.local.dataStore
import com.dortavex.guardian.push.PushTokenRegistrar
import com.dortavex.guardian.stub.SchoolBackendStub
import com.google.gson.Gson
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class AccountsTest : AppTest() {
    /**
     * A new TokenManager is built on every access over the app context, so it reads whatever the
     * app has written.
     */
    private val tokenManager get() = TokenManager(app())
    // Read only once the UI shows a write done: DataStore runs an edit's transform on the caller's
    // (main) dispatcher, so blocking the main thread while the app writes would deadlock.
    private fun accounts() = runBlocking { tokenManager.accountStore.first() }
    /**
     * Waits until no node carries the text, for example a dialog title after the dialog closes.
     */
    private fun waitGone(text: String) =
        compose.waitFor { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }
    /**
     * Filters the stub's requests to the push token endpoint, matched by path suffix.
     */
    private fun pushRequests() = SchoolBackendStub.requests.filter { it.path.endsWith("/push_token") }

    /**
     * Fields are found by their label text, and the button must both show the text and be
     * clickable, so a title with the same words is not clicked.
     */
    private fun fillIn(studentId: String, password: String, button: String) {
        compose.onNodeWithText("Student ID").performTextInput(studentId)
        compose.onNodeWithText("Password").performTextInput(password)
        compose.onNode(hasText(button) and hasClickAction()).performClick()
    }

    private fun openDrawer() = compose.onNodeWithContentDescription("Menu").performClick()

    @Test
    fun loginRejectsBlankFieldsAndAWrongPassword() {
        launch()
        compose.waitForText("Welcome Back")
        // Submitting with both fields empty must show the validation message.
        compose.clickText("Login")
        compose.waitForText("Please enter both Student ID and Password")
        fillIn("S1001", "wrong", "Login")
        // A wrong password keeps the login screen and leaves the account list empty.
        compose.waitForText("Invalid Student ID or password")
        compose.onNodeWithText("Welcome Back").assertExists()
        assertTrue(accounts().accounts.isEmpty())
    }

    @Test
    fun storedSessionOpensTheDashboardWithoutTheLoginScreen() {
        // signIn stores a session before launch, so the app starts with it already saved.
        signIn("S1001")
        launch()
        compose.waitFor {
            // check throws while the login screen is present. The wait ends once the first child's
            // name appears.
            check(compose.onAllNodes(hasText("Welcome Back")).fetchSemanticsNodes().isEmpty()) { "login screen shown" }
            compose.onAllNodes(hasText("Ayesha Rahman")).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun legacySingleAccountKeysAreReadAsOneAccount() {
        val login = signIn("S1002")
        // Replaces all stored data with just the two keys of the older one-account layout: the
        // auth token and the student as JSON.
        runBlocking {
            app().dataStore.edit {
                it.clear()
                it[stringPreferencesKey("auth_token")] = login.authToken!!
                it[stringPreferencesKey("student_json")] = Gson().toJson(login.student)
            }
        }
        launch()
        compose.waitForText("Tanvir Rahman")
        // The app must read those keys as exactly one account, with the student's database id.
        assertEquals(listOf(102), accounts().accounts.map { it.studentDbId })
    }

    @Test
    fun addChildFromTheDrawerStoresAndActivatesIt() {
        launchSignedIn("S1001")
        openDrawer()
        // [0] picks the first of the nodes that carry this description.
        compose.onAllNodesWithContentDescription("Add child")[0].performClick()
        compose.waitForText("Add Child")
        // Submitting the empty form must hit the same validation as login.
        compose.onNode(hasText("Add Child") and hasClickAction()).performClick()
        compose.waitForText("Please enter both Student ID and Password")
        fillIn("S1002", "tanvir123", "Add Child")
        // Waits for the dialog to close before checking the new child's class on the dashboard.
        waitGone("Add Child")
        compose.waitForText("Class: Class 8")
        assertEquals(listOf(101, 102), accounts().accounts.map { it.studentDbId })
        // The added child becomes the active account as well as being stored after the first.
        assertEquals(102, accounts().activeAccount?.studentDbId)
    }

    @Test
    fun switchingChildReloadsForThatChild() {
        launchSignedIn("S1001", "S1002")
        openDrawer()
        // Selecting the first child in the drawer switches to that child while the second is
        // active.
        compose.onNode(hasText("Ayesha Rahman") and hasClickAction()).performClick()
        compose.waitForText("Class: Class 5")
        assertEquals(101, accounts().activeAccount?.studentDbId)
        // The reload must use the last token the stub issued to student 101.
        val ayesha = "Bearer " + SchoolBackendStub.tokensOf(101).last()
        // Passes once a profile request carries that child's bearer token.
        compose.waitFor {
            SchoolBackendStub.requests.any { it.path.endsWith("/profile") && it.authorization == ayesha }
        }
    }

    @Test
    fun removingAChildAsksFirstThenDropsItsAccountAndRegistration() {
        launchSignedIn("S1001", "S1002")
        // Registers a device token for both children first, so the test can show that removal
        // clears only one of them.
        runBlocking { PushTokenRegistrar.registerAll(app(), tokenManager, "fcm-device") }
        openDrawer()
        compose.onNodeWithContentDescription("Remove Ayesha Rahman").performClick()
        compose.waitForText("Remove Ayesha Rahman?")
        // Cancel must leave both accounts in place.
        compose.clickText("Cancel")
        assertEquals(2, accounts().accounts.size)
        compose.onNodeWithContentDescription("Remove Ayesha Rahman").performClick()
        compose.waitForText("Remove Ayesha Rahman?")
        compose.clickText("Remove")
        waitGone("Ayesha Rahman")
        assertEquals(listOf(102), accounts().accounts.map { it.studentDbId })
        // Removal also clears the removed child's push registration, while the other child keeps
        // its own.
        assertFalse(PushTokenRegistrar.isRegistered(app(), 101))
        assertTrue(PushTokenRegistrar.isRegistered(app(), 102))
    }

    @Test
    fun logoutClearsEveryAccountAndShowsTheLoginScreen() {
        launchSignedIn("S1001", "S1002")
        runBlocking { PushTokenRegistrar.registerAll(app(), tokenManager, "fcm-device") }
        openDrawer()
        compose.onNode(hasText("Logout") and hasClickAction()).performClick()
        compose.waitForText("Welcome Back")
        assertTrue(accounts().accounts.isEmpty())
        // Logout clears the registration flag of both children.
        assertFalse(PushTokenRegistrar.isRegistered(app(), 101) || PushTokenRegistrar.isRegistered(app(), 102))
    }

    @Test
    fun anExpiredTokenRemovesThatChildAndTheLastOneLogsOut() {
        launchSignedIn("S1001", "S1002")
        // Expiring every token of the second child makes that child's next request fail.
        SchoolBackendStub.tokensOf(102).forEach(SchoolBackendStub::expireToken)
        compose.onNodeWithContentDescription("Refresh").performClick()
        compose.waitFor {
            // The toast names the expired child, and the app falls back to the remaining child,
            // whose class then shows.
            ShadowToast.getTextOfLatestToast() == "Tanvir Rahman's session expired. Please log in again to add them back."
        }
        compose.waitForText("Class: Class 5")
        assertEquals(listOf(101), accounts().accounts.map { it.studentDbId })
        // Once the last child's tokens expire too, the app logs out instead of switching.
        SchoolBackendStub.tokensOf(101).forEach(SchoolBackendStub::expireToken)
        compose.onNodeWithContentDescription("Refresh").performClick()
        compose.waitForText("Your session has expired. Please log in again.")
        compose.onNodeWithText("Welcome Back").assertExists()
    }

    @Test
    fun pushTokenIsRegisteredPerChildWithItsOwnTokenOnlyWhenThereIsOne() {
        signIn("S1001")
        signIn("S1002")
        runBlocking { PushTokenRegistrar.registerAll(app(), tokenManager) }
        // Without a device token, registerAll sends no request and sets no flag.
        assertTrue("no FCM token, nothing sent", pushRequests().isEmpty())
        assertFalse(PushTokenRegistrar.isRegistered(app(), 101))
        // With a device token, each child's registration carries the same device token but is
        // posted with that child's own latest bearer token.
        runBlocking { PushTokenRegistrar.registerAll(app(), tokenManager, "fcm-device") }
        for (id in listOf(101, 102)) {
            assertEquals(setOf("fcm-device"), SchoolBackendStub.pushTokens(id))
            assertTrue(PushTokenRegistrar.isRegistered(app(), id))
            val bearer = "Bearer " + SchoolBackendStub.tokensOf(id).last()
            assertTrue(pushRequests().any { it.method == "POST" && it.authorization == bearer })
        }
    }
}
