package com.dortavex.guardian.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dortavex.guardian.data.repository.Result
import com.dortavex.guardian.ui.theme.Error
import com.dortavex.guardian.ui.theme.Success
import kotlinx.coroutines.launch

@Composable
fun ChangePasswordScreen(onChangePassword: suspend (String, String) -> Result<String>) {
    val current = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val message = remember { mutableStateOf<String?>(null) }
    val success = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    fun fail(text: String) { message.value = text; success.value = false }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        PasswordField("Current password", current)
        PasswordField("New password", newPassword)
        PasswordField("Confirm new password", confirm)
        message.value?.let { Text(it, color = if (success.value) Success else Error, style = MaterialTheme.typography.bodyMedium) }
        Button(
            onClick = {
                // Checked locally first; nothing is sent unless both pass
                when {
                    current.value.isBlank() || newPassword.value.isBlank() || confirm.value.isBlank() -> fail("Please fill in all fields")
                    newPassword.value != confirm.value -> fail("New passwords do not match")
                    else -> scope.launch {
                        busy.value = true; message.value = null
                        when (val r = onChangePassword(current.value, newPassword.value)) {
                            is Result.Success -> {
                                message.value = r.data; success.value = true
                                current.value = ""; newPassword.value = ""; confirm.value = ""
                            }
                            is Result.Error -> fail(r.message)
                            Result.Loading -> Unit
                        }
                        busy.value = false
                    }
                }
            },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth().height(48.dp)
        ) {
            if (busy.value) CircularProgressIndicator(Modifier.size(24.dp), color = Color.White, strokeWidth = 2.dp)
            else Text("Change Password")
        }
    }
}

@Composable
private fun PasswordField(label: String, value: MutableState<String>) {
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        modifier = Modifier.fillMaxWidth()
    )
}
