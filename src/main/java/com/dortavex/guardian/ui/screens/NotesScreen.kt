/*
 * Day-by-day diary view. A header shows the current date through readableDate between two arrows
 * that send -1 or +1 to onChangeDate, leaving the caller to move the date and reload. Below it,
 * DiaryUiState picks a loading, error, empty or list body. DiaryItem draws each task and leaves
 * its blank fields out.
 */
package com.dortavex.guardian.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.EventNote
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dortavex.guardian.data.model.DiaryTask
import com.dortavex.guardian.ui.components.EmptyScreen
import com.dortavex.guardian.ui.components.ErrorScreen
import com.dortavex.guardian.ui.components.LoadingScreen
import com.dortavex.guardian.ui.components.StatusChip
import com.dortavex.guardian.ui.theme.Error
import com.dortavex.guardian.ui.theme.OnSurface
import com.dortavex.guardian.ui.theme.Primary
import com.dortavex.guardian.ui.theme.Surface
import com.dortavex.guardian.ui.theme.TextSecondary
import com.dortavex.guardian.viewmodel.DiaryUiState
import java.text.SimpleDateFormat
import java.util.Locale

/** yyyy-MM-dd as "Wed, 16 Dec 2026"; an unparsable date is shown as given. */
private fun readableDate(date: String): String = runCatching {
    // Parses first, then formats. Locale.US keeps English day and month names on any device, and a
    // failed parse or a null result lands in getOrDefault.
    SimpleDateFormat("EEE, dd MMM yyyy", Locale.US).format(SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date)!!)
}.getOrDefault(date)

/**
 * Unlike the fee screen, the header stays in place above every body, so the date can be changed
 * even from the error or empty view.
 */
@Composable
fun NotesScreen(state: DiaryUiState, onRefresh: () -> Unit, onChangeDate: (Int) -> Unit) {
    Column(Modifier.fillMaxSize()) {
        // Day header
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Sends only the step; the screen never computes the new date itself.
            IconButton(onClick = { onChangeDate(-1) }) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Previous day") }
            Text(readableDate(state.date), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold, color = OnSurface, textAlign = TextAlign.Center)
            IconButton(onClick = { onChangeDate(1) }) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Next day") }
        }
        when {
            // Loading comes first, so a reload hides the tasks already shown until it ends.
            state.loading -> LoadingScreen()
            // The full error screen appears only when there are no tasks; otherwise the error
            // becomes a line above them.
            state.error != null && state.tasks.isEmpty() -> ErrorScreen(state.error, onRefresh)
            // Reached only with no error, no loading and no tasks.
            state.tasks.isEmpty() -> EmptyScreen("No diary tasks for this day", Icons.AutoMirrored.Filled.EventNote)
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A failed reload that kept its tasks shows the message as the list's first item.
                state.error?.let { item { Text(it, color = Error, style = MaterialTheme.typography.bodySmall) } }
                items(state.tasks) { DiaryItem(it) }
            }
        }
    }
}

/**
 * The subject is always shown; the type chip, teacher, task text, period and due date each appear
 * only when non-blank.
 */
@Composable
private fun DiaryItem(task: DiaryTask) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = Surface)) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // The weight lets a long subject wrap while leaving room for the chip at the end.
                Text(task.displaySubject, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, color = OnSurface)
                if (task.displayType.isNotBlank()) StatusChip(task.displayType, Primary)
            }
            // Both a null and a blank teacher name hide the line.
            task.teacherName?.takeIf { it.isNotBlank() }?.let { Text("Teacher: $it", style = MaterialTheme.typography.bodySmall, color = TextSecondary) }
            if (task.displayTask.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(task.displayTask, style = MaterialTheme.typography.bodyMedium, color = OnSurface)
            }
            if (task.displayPeriod.isNotBlank()) Text("Period: ${task.displayPeriod}", style = MaterialTheme.typography.bodySmall, color = TextSecondary)
            // The due date is shown as the server sent it, not passed through readableDate.
            task.dueDate?.takeIf { it.isNotBlank() }?.let { Text("Due: $it", style = MaterialTheme.typography.bodySmall, color = TextSecondary) }
        }
    }
}
