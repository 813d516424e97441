/*
 * Shows the student's details and lets the guardian swap the photo. A system content picker
 * returns an image Uri. That Uri goes, together with onUploadPhoto and three local holders
 * (message, success flag, busy flag), to uploadProfilePhoto inside a coroutine from
 * rememberCoroutineScope. profileRows turns the Student into label-value pairs in a fixed order,
 * leaving out null and blank values, and the screen draws them in a card with dividers. Once a
 * student is loaded, errors show as a line above the details instead of replacing them.
 */
package com.dortavex.guardian.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dortavex.guardian.data.model.Student
import com.dortavex.guardian.data.repository.Result
import com.dortavex.guardian.ui.components.EmptyScreen
import com.dortavex.guardian.ui.components.ErrorScreen
import com.dortavex.guardian.ui.components.LoadingScreen
import com.dortavex.guardian.ui.components.StudentAvatar
import com.dortavex.guardian.ui.theme.Error
import com.dortavex.guardian.ui.theme.OnSurface
import com.dortavex.guardian.ui.theme.Primary
import com.dortavex.guardian.ui.theme.Success
import com.dortavex.guardian.ui.theme.Surface
import com.dortavex.guardian.ui.theme.SurfaceVariant
import com.dortavex.guardian.ui.theme.TextSecondary
import com.dortavex.guardian.viewmodel.ProfileUiState
import kotlinx.coroutines.launch

/** Labelled profile values; blank ones are left out. */
private fun profileRows(s: Student) = listOf(
    "Roll" to s.displayRoll, "Class" to s.displayClass, "Section" to s.section, "Date of birth" to s.displayDob,
    "Gender" to s.gender, "Blood group" to s.bloodGroup, "Religion" to s.religion, "Nationality" to s.nationality,
    "Phone" to s.displayPhone, "Email" to s.email, "Address" to s.displayAddress, "Permanent address" to s.permanentAddress,
    "City" to s.city, "Zip code" to s.displayZip, "Admission no" to s.displayAdmission, "Registration no" to s.displayRegistration,
    "Department" to s.displayDepartment, "Session" to s.displaySession, "Father" to s.fatherName, "Mother" to s.motherName,
    "Guardian" to s.guardianName, "Relation" to s.guardianRelation, "Guardian phone" to s.displayGuardianPhone,
    "Guardian email" to s.guardianEmail, "Class teacher" to s.classTeacherName, "Class teacher phone" to s.classTeacherPhone,
    "Student ID" to s.studentId
).mapNotNull { (label, value) -> value?.takeIf { it.isNotBlank() }?.let { label to it } }

@Composable
fun ProfileScreen(state: ProfileUiState, onRefresh: () -> Unit, onUploadPhoto: suspend (Uri) -> Result<String>) {
    // This scope is cancelled when the screen leaves composition, which also cancels an upload
    // still running.
    val scope = rememberCoroutineScope()
    // Plain remember, so the upload message and flags are lost on rotation, unlike saveable state.
    val uploadMsg = remember { mutableStateOf<String?>(null) }
    val uploadSuccess = remember { mutableStateOf(false) }
    val isUploading = remember { mutableStateOf(false) }
    // GetContent hands back null when the user backs out of the picker, and that case changes
    // nothing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // Set before launching so the button turns into a spinner at once.
            isUploading.value = true
            // The holder objects themselves are passed rather than their current values.
            scope.launch { uploadProfilePhoto(onUploadPhoto, uri, uploadMsg, uploadSuccess, isUploading) }
        }
    }
    val student = state.student
    // The three fallbacks apply only while no student is held, and loading is checked before
    // error.
    when {
        student == null && state.loading -> LoadingScreen()
        student == null && state.error != null -> ErrorScreen(state.error, onRefresh)
        student == null -> EmptyScreen("No profile information", Icons.Default.Person)
        else -> Column(Modifier.fillMaxSize()) {
            // Refresh stays in view above the scrolling details
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.End) {
                // Refresh only calls back; the new student arrives through state.
                IconButton(onClick = onRefresh) { Icon(Icons.Default.Refresh, "Refresh", tint = Primary) }
            }
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A reload error shows above the details already loaded.
                state.error?.let { Text(it, color = Error, style = MaterialTheme.typography.bodySmall) }
                // Drawn at size 96, centred by the column's alignment.
                StudentAvatar(student.fullPhotoUrl, student.displayName, 96)
                Text(student.displayName, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = OnSurface)
                // The spinner replaces the button during an upload, so another pick cannot start
                // meanwhile.
                if (isUploading.value) CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
                else OutlinedButton(onClick = { picker.launch("image/*") }) { Text("Change photo") }
                // The message's colour follows the success flag: green for success, red otherwise.
                uploadMsg.value?.let { Text(it, color = if (uploadSuccess.value) Success else Error, style = MaterialTheme.typography.bodySmall) }
                Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = Surface)) {
                    Column(Modifier.fillMaxWidth().padding(16.dp)) {
                        // A divider goes before every row except the first, so n rows get n-1
                        // dividers.
                        profileRows(student).forEachIndexed { i, (label, value) ->
                            if (i > 0) HorizontalDivider(Modifier.padding(vertical = 8.dp), color = SurfaceVariant)
                            Row(Modifier.fillMaxWidth()) {
                                // Labels take 40% and values 60% of the width, so long values wrap
                                // within their own column.
                                Text(label, Modifier.weight(0.4f), style = MaterialTheme.typography.bodyMedium, color = TextSecondary)
                                Text(value, Modifier.weight(0.6f), style = MaterialTheme.typography.bodyMedium, color = OnSurface)
                            }
                        }
                    }
                }
            }
        }
    }
}
