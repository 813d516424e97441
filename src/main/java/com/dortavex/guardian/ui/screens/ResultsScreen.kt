/*
 * Renders one year of a student's exam and term results below a header that always holds the year
 * switcher and refresh button. ResultsScreen picks the body from the state: a loading view, an
 * error view only when there is nothing to list, an empty view, or a lazy list with a term section
 * and an exam section. Each card goes through ResultFrame, which draws the title, grade chip and
 * detail lines. Below them the card shows either Scores, mark lines and a sheet button, or the
 * Locked block with a pay button. The screen keeps no state of its own: year changes, reloads, fee
 * payment and sheet viewing all go back to the caller through its four callbacks.
 */
package com.dortavex.guardian.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dortavex.guardian.data.model.ResultItem
import com.dortavex.guardian.data.model.TermResultItem
import com.dortavex.guardian.ui.components.EmptyScreen
import com.dortavex.guardian.ui.components.ErrorScreen
import com.dortavex.guardian.ui.components.LoadingScreen
import com.dortavex.guardian.ui.components.StatusChip
import com.dortavex.guardian.ui.theme.Error
import com.dortavex.guardian.ui.theme.OnSurface
import com.dortavex.guardian.ui.theme.Primary
import com.dortavex.guardian.ui.theme.Surface
import com.dortavex.guardian.ui.theme.TextSecondary
import com.dortavex.guardian.ui.theme.Warning
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

/** 45.0 -> "45", 82.333 -> "82.33"; null -> "-". */
private fun num(d: Double?): String =
    d?.let { BigDecimal.valueOf(it).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() } ?: "-"

/**
 * onYearChange gets a step of -1 or +1 rather than a year, so the caller owns the current year and
 * any bounds on it. onOpenSheet receives the sheet URL followed by the card title.
 */
@Composable
fun ResultsScreen(state: ResultsUiState, onRefresh: () -> Unit, onYearChange: (Int) -> Unit, onOpenFeePay: () -> Unit, onOpenSheet: (String, String) -> Unit) {
    Column(Modifier.fillMaxSize()) {
        // Year header; stays visible while the year loads
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { onYearChange(-1) }) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Previous year") }
            Text("${state.year}", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold, color = OnSurface, textAlign = TextAlign.Center)
            IconButton(onClick = { onYearChange(1) }) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Next year") }
            // Refresh sits in the header, so it can be reached from the error, empty and list
            // bodies alike, and the year can be changed while the body shows a loading view.
            IconButton(onClick = onRefresh) { Icon(Icons.Default.Refresh, "Refresh") }
        }
        when {
            // Loading is checked first, so results already held in the state are hidden while a
            // reload runs.
            state.loading -> LoadingScreen()
            // An error takes the whole body only when there is nothing to list. With data present
            // the branch falls through to the list, and the error becomes a small line above the
            // cards.
            state.error != null && state.isEmpty -> ErrorScreen(state.error, onRefresh)
            // Reached without an error whenever isEmpty holds. The message names the selected
            // year.
            state.isEmpty -> EmptyScreen("No results for ${state.year}", Icons.Default.School)
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                state.error?.let { item { Text(it, color = Error, style = MaterialTheme.typography.bodySmall) } }
                // Each heading is added only when its list has items, so a year that has only exam
                // results shows no Term Results heading.
                if (state.termResults.isNotEmpty()) {
                    item { Section("Term Results") }
                    items(state.termResults) { TermCard(it, onOpenFeePay, onOpenSheet) }
                }
                if (state.results.isNotEmpty()) {
                    item { Section("Exam Results") }
                    items(state.results) { ResultCard(it, onOpenFeePay, onOpenSheet) }
                }
            }
        }
    }
}

@Composable
private fun Section(text: String) =
    Text(text, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, color = Primary)

/** Card frame shared by exam and term results: title, optional chip, small lines of detail. */
@Composable
private fun ResultFrame(title: String, grade: String?, lines: List<String>, content: @Composable ColumnScope.() -> Unit) {
    // The content lambda runs inside the same Column after the detail lines, so the caller's
    // scores or lock block get the same 4 dp spacing.
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = Surface)) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, color = OnSurface)
                // A null grade hides the chip. Both card types pass null while a result is locked,
                // so a locked card never shows a grade.
                grade?.let { StatusChip(it, Primary) }
            }
            lines.forEach { Text(it, style = MaterialTheme.typography.bodySmall, color = TextSecondary) }
            content()
        }
    }
}

/** Marks, percentage, GPA and position of an unlocked result. */
@Composable
private fun Scores(marks: Double?, total: Double?, percentage: Double?, gpa: Double?, position: Int?) {
    // Each value appears only when present. Marks gate the whole "marks / total" text, so a known
    // total without marks shows nothing, while known marks with no total read, for example, "45 /
    // -".
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        if (marks != null) Text("${num(marks)} / ${num(total)}", fontWeight = FontWeight.SemiBold, color = OnSurface)
        percentage?.let { Text("${num(it)}%", color = OnSurface) }
        // GPA always shows two decimals with a dot separator, so 3.5 prints as "GPA 3.50", whereas
        // num would drop the trailing zero.
        gpa?.let { Text(String.format(Locale.US, "GPA %.2f", it), color = OnSurface) }
    }
    // Position goes on its own smaller line below the row, and only when it is known.
    position?.let { Text("Position: $it", style = MaterialTheme.typography.bodySmall, color = TextSecondary) }
}

/** Line of label and marks, used for subjects and term exam rows. */
@Composable
private fun MarkLine(name: String, marks: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(name, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall, color = OnSurface)
        Text(marks, style = MaterialTheme.typography.bodySmall, color = TextSecondary)
    }
}

/** Shown instead of the marks while an unpaid fee month holds the result back. */
@Composable
private fun Locked(reason: String?, feeMonth: String?, due: Double?, onOpenFeePay: () -> Unit) {
    // A null reason falls back to a generic heading. The fee month line is skipped when it is
    // blank, and the due line is skipped when the amount is null.
    Text(reason ?: "Result locked", color = Warning, fontWeight = FontWeight.SemiBold)
    feeMonth?.takeIf { it.isNotBlank() }?.let { Text("Fee month: $it", style = MaterialTheme.typography.bodySmall, color = TextSecondary) }
    due?.let { Text("Due: ${taka(it)}", style = MaterialTheme.typography.bodySmall, color = Error) }
    // The pay button appears on every locked card, even when no due amount is known.
    Button(onClick = onOpenFeePay) { Text("Pay Fees") }
}

@Composable
private fun SheetButton(url: String?, title: String, onOpenSheet: (String, String) -> Unit) {
    // With no URL there is no button. The card title goes along as the second argument for the
    // sheet view.
    if (url != null) TextButton(onClick = { onOpenSheet(url, title) }) { Text("View Mark Sheet") }
}

@Composable
private fun ResultCard(r: ResultItem, onOpenFeePay: () -> Unit, onOpenSheet: (String, String) -> Unit) {
    // The title falls back from exam name to term name, then to a fixed label.
    val title = r.examName ?: r.termName ?: "Result"
    // listOfNotNull drops each missing detail, so the frame shows from zero to three lines, always
    // in this order.
    val lines = listOfNotNull(r.examType, r.publishedOn?.let { "Published: $it" }, r.subjectName)
    // takeUnless turns the grade into null on a locked result, which hides the chip.
    ResultFrame(title, r.grade.takeUnless { r.isLocked }, lines) {
        if (r.isLocked) Locked(r.lockReason, r.feeMonthLabel, r.dueAmount, onOpenFeePay)
        else {
            Scores(r.marksObtained, r.totalMarks, r.percentage, r.displayGpa, r.position)
            r.note?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = TextSecondary) }
            // A null subject list adds nothing. Each subject becomes a mark line, with "-" for a
            // missing name or value; for example, 82.333 of 100 reads "82.33 / 100".
            r.subjects?.forEach { MarkLine(it.name ?: "-", "${num(it.marks)} / ${num(it.fullMarks)}") }
            SheetButton(r.sheetUrl, title, onOpenSheet)
        }
    }
}

@Composable
private fun TermCard(t: TermResultItem, onOpenFeePay: () -> Unit, onOpenSheet: (String, String) -> Unit) {
    val title = t.termName ?: "Term"
    // Term cards use session and class as detail lines and the letter grade as the chip, which is
    // hidden while the result is locked.
    ResultFrame(title, t.letterGrade.takeUnless { t.isLocked }, listOfNotNull(t.session, t.className)) {
        if (t.isLocked) Locked(t.lockReason, t.feeMonth, t.dueAmount, onOpenFeePay)
        else {
            // The term's grade point fills the GPA slot of Scores.
            Scores(t.marksObtained, t.totalMarks, t.percentage, t.gradePoint, t.position)
            // Each exam row of the term adds its counted value only when one is present; for
            // example, 40 of 50 counted 20 reads "40 / 50 · Counted 20", and without a counted
            // value it reads "40 / 50".
            t.rows.forEach { e ->
                MarkLine(e.examName ?: "-", "${num(e.marks)} / ${num(e.fullMarks)}" + (e.counted?.let { " · Counted ${num(it)}" } ?: ""))
            }
            SheetButton(t.sheetUrl, title, onOpenSheet)
        }
    }
}
