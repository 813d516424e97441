/*
 * Checks the login screen of a fresh start and a login through its fields, which leads to the
 * child's dashboard.
 */
package com.dortavex.guardian

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import org.junit.Test

class LoginScreenTest : AppTest() {

    @Test
    fun firstStartShowsTheLoginScreen() {
        launch()
        compose.waitForText("Welcome Back")
        compose.onNodeWithText("Sign in to continue").assertExists()
        compose.onNodeWithText("Student ID").assertExists()
        compose.onNodeWithText("Login").assertExists()
    }

    @Test
    fun loggingInShowsTheChildsDashboard() {
        launch()
        compose.waitForText("Welcome Back")
        // The stub's seeded credentials for this student are typed as a parent would.
        compose.onNodeWithText("Student ID").performTextInput("S1001")
        compose.onNodeWithText("Password").performTextInput("ayesha123")
        compose.clickText("Login")
        compose.waitForText("Ayesha Rahman")
        compose.onNodeWithText("Class: Class 5").assertExists()
    }
}
