package com.dortavex.guardian

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstStartShowsTheLoginScreen() {
        compose.waitUntil(5_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("Welcome Back")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Sign in to continue").assertExists()
        compose.onNodeWithText("Student ID").assertExists()
        compose.onNodeWithText("Login").assertExists()
    }
}
