package com.dortavex.guardian.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.dortavex.guardian.ui.theme.Error
import com.dortavex.guardian.viewmodel.AuthUiState

/**
 * Sign-in sheet for another child. It closes itself once the child has been added.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddChildBottomSheet(
    authState: AuthUiState,
    onVerify: (String, String) -> Unit,
    onDismiss: () -> Unit,
    onClearError: () -> Unit
) {
    val studentId = remember { AddChildStudentIdStateFactory() }
    val password = remember { AddChildPasswordStateFactory() }
    val passwordVisible = remember { AddChildPasswordVisibleStateFactory() }
    val close = { onClearError(); onDismiss() }

    LaunchedEffect(authState.addChildSuccess) {
        if (authState.addChildSuccess) close()
    }

    ModalBottomSheet(onDismissRequest = close) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp)) {
            Text("Add Child", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(16.dp))
            OutlinedTextField(
                value = studentId.value,
                onValueChange = { studentId.value = it },
                label = { Text("Student ID") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it },
                label = { Text("Password") },
                singleLine = true,
                visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = { PasswordVisibilityToggle(passwordVisible.value) { passwordVisible.value = !passwordVisible.value } },
                modifier = Modifier.fillMaxWidth()
            )
            authState.addChildError?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = Error, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(16.dp))
            Button(
                onClick = { onVerify(studentId.value.trim(), password.value) },
                enabled = !authState.isAddingChild,
                modifier = Modifier.fillMaxWidth().height(48.dp)
            ) {
                AddChildButtonContent(authState)
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
