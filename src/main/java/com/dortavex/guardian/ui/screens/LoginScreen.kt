/*
 * Sign-in form. The student ID, password and show-password flag live in rememberSaveable state,
 * while the error and busy flag come from AuthUiState. Every edit calls onClearError, and the
 * button hands the trimmed ID and the password as typed to onLogin.
 */
package com.dortavex.guardian.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.dortavex.guardian.R
import com.dortavex.guardian.ui.components.PasswordVisibilityToggle
import com.dortavex.guardian.ui.navigation.Screen
import com.dortavex.guardian.ui.theme.Error
import com.dortavex.guardian.ui.theme.TextSecondary
import com.dortavex.guardian.viewmodel.AuthUiState

@Composable
fun LoginScreen(state: AuthUiState, onLogin: (String, String) -> Unit, onClearError: () -> Unit) {
    // These values survive rotation and activity recreation; the caller never sees the text until
    // login is pressed.
    var studentId by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var passwordVisible by rememberSaveable { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Decorative, so it has no content description for screen readers.
        Image(painterResource(R.drawable.app_logo), contentDescription = null, modifier = Modifier.size(96.dp))
        Spacer(Modifier.height(24.dp))
        Text(stringResource(R.string.welcome_back), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.sign_in_to_continue), color = TextSecondary)
        Spacer(Modifier.height(24.dp))
        // Clearing the error on each keystroke removes a stale message as soon as the user edits
        // either field.
        OutlinedTextField(
            value = studentId,
            onValueChange = { studentId = it; onClearError() },
            label = { Text(stringResource(R.string.student_id)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(12.dp))
        // The password stays masked unless the toggle sets passwordVisible; the toggle only flips
        // this local flag.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it; onClearError() },
            label = { Text(stringResource(R.string.password)) },
            singleLine = true,
            visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = { PasswordVisibilityToggle(passwordVisible) { passwordVisible = !passwordVisible } },
            modifier = Modifier.fillMaxWidth()
        )
        // Shown only when the state carries an error, and the spacing is added only in that case.
        state.error?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = Error, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(24.dp))
        // The ID is trimmed of stray spaces, but the password is sent unchanged, so spaces inside
        // a password still count.
        Button(
            onClick = { onLogin(studentId.trim(), password) },
            enabled = !state.isLoading,
            modifier = Modifier.fillMaxWidth().height(50.dp)
        ) {
            // While loading, the button is disabled and shows a spinner, so a second tap cannot
            // send another login.
            if (state.isLoading) {
                CircularProgressIndicator(Modifier.size(24.dp), color = Color.White, strokeWidth = 2.dp)
            } else {
                // Reuses the icon defined for the Login entry in navigation.
                Icon(Screen.Login.icon, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.login))
            }
        }
    }
}
