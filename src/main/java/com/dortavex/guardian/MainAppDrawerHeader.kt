/*
 * Renders the top of a navigation drawer from the current AuthUiState: the active student's
 * avatar, name, ID and class. When more than one account is stored, it also shows a horizontal row
 * of chips for switching accounts and a chip for adding one. Every displayed value is read from
 * authState.value during composition, so the header recomposes whenever that state changes. Chip
 * taps run in the caller's coroutine scope. Each tap first suspends on drawerState.close() and
 * only then calls authViewModel.switchChild or sets the caller-owned showAddChildSheet flag.
 */
package com.dortavex.guardian

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.DrawerState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortavex.guardian.ui.components.StudentAvatar
import com.dortavex.guardian.viewmodel.AuthUiState
import com.dortavex.guardian.viewmodel.AuthViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own: it only reads authState and drawerState, and its single write goes to
 * showAddChildSheet, whose value the caller observes.
 */
@Composable
fun MainAppDrawerHeader(
    authState: State<AuthUiState>,
    scope: CoroutineScope,
    authViewModel: AuthViewModel,
    drawerState: DrawerState,
    showAddChildSheet: MutableState<Boolean>
) {
        Column(
            Modifier.padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // This gap stacks on the 24dp column padding, so the avatar row starts 40dp below the
            // top edge.
            Spacer(Modifier.height(16.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Student avatar with photo
                StudentAvatar(
                    photoUrl = authState.value.student?.fullPhotoUrl,
                    displayName = authState.value.student?.displayName ?: "Student",
                    sizeDp = 64
                )
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the text column all the width left after the 64dp avatar and
                // the 12dp spacer, so a long name stays inside the row instead of pushing past it.
                Column(Modifier.weight(1f)) {
                    // When student is null, both the avatar and this title fall back to the
                    // literal "Student", so the header never shows a blank name.
                    Text(
                        text = authState.value.student?.displayName ?: "Student",
                        style = MaterialTheme.typography.titleMedium,
                        color = Color.White,
                        fontWeight = FontWeight.Bold
                    )
                    // The ID line and the class line are emitted only when their values are
                    // non-null; a student with neither shows just the name.
                    authState.value.student?.studentId?.let { id ->
                        Text(
                            "ID: $id",
                            style = MaterialTheme.typography.bodySmall,
                            color = Color.White.copy(alpha = 0.8f)
                        )
                    }
                    // The class line uses alpha 0.7, one step dimmer than the ID line's 0.8, so
                    // the three lines fade in order of weight.
                    authState.value.student?.displayClass?.let { cls ->
                        Text(
                            text = cls,
                            style = MaterialTheme.typography.bodySmall,
                            color = Color.White.copy(alpha = 0.7f)
                        )
                    }
                }
            }

            // ── Child Picker (only shown if there are multiple accounts) ──
            if (authState.value.allAccounts.size > 1) {
                // The Add Child chip lives inside this same block, so with zero or one account
                // neither the picker nor the add button is shown.
                Spacer(Modifier.height(12.dp))
                HorizontalDivider(color = Color.White.copy(alpha = 0.3f))
                Spacer(Modifier.height(8.dp))

                Text(
                    "Switch Child",
                    style = MaterialTheme.typography.labelSmall,
                    color = Color.White.copy(alpha = 0.7f)
                )

                Spacer(Modifier.height(8.dp))

                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Each account's studentDbId is used as the item key, so it must be unique
                    // across allAccounts; Compose throws on duplicate keys in a lazy list. The same
                    // id decides which chip counts as active.
                    items(authState.value.allAccounts, key = { it.studentDbId }) { account ->
                        val isActive = account.studentDbId == authState.value.activeStudentDbId
                        // The category is derived from the account's className and used twice: as
                        // the active chip's background colour and as the badge drawn inside every
                        // chip.
                        val category = getCategoryForClass(account.student.className)

                        androidx.compose.material3.Surface(
                            modifier = Modifier
                                .clickable {
                                    // Tapping the chip that is already active does nothing, so the
                                    // view model is never asked to switch to the account already
                                    // shown.
                                    if (!isActive) {
                                        scope.launch {
                                            // close() suspends until the drawer has finished
                                            // closing, and switchChild is launched in the same
                                            // coroutine. The account therefore changes only after
                                            // the drawer is gone.
                                            drawerState.close()
                                            authViewModel.switchChild(account.studentDbId)
                                        }
                                    }
                                },
                            shape = RoundedCornerShape(20.dp),
                            color = if (isActive) category.color else Color.White.copy(alpha = 0.12f),
                            tonalElevation = 0.dp
                        ) {
                            Row(
                                Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                CategoryBadge(
                                    category = category,
                                    modifier = Modifier.size(20.dp)
                                )
                                Spacer(Modifier.width(6.dp))
                                // A null displayClass becomes an empty label, leaving just the
                                // badge in the chip; longer labels are cut to one line with an
                                // ellipsis.
                                Text(
                                    text = account.student.displayClass.orEmpty(),
                                    style = MaterialTheme.typography.labelSmall,
                                    fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    color = if (isActive) Color.White else Color.White.copy(alpha = 0.7f),
                                    fontSize = 11.sp
                                )
                            }
                        }
                    }

                    // Add Child button
                    item {
                        androidx.compose.material3.Surface(
                            modifier = Modifier
                                .clickable {
                                    // The same close-then-act order applies here: the caller's
                                    // sheet flag turns true only after the drawer has closed, so
                                    // the sheet opens once the drawer has left the screen.
                                    scope.launch {
                                        drawerState.close()
                                        showAddChildSheet.value = true
                                    }
                                },
                            shape = RoundedCornerShape(20.dp),
                            color = Color.White.copy(alpha = 0.1f),
                            tonalElevation = 0.dp
                        ) {
                            Row(
                                Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The chip holds only this icon, so contentDescription is its sole
                                // text and serves as the accessible label for the add action.
                                androidx.compose.material3.Icon(
                                    Icons.Default.Add,
                                    contentDescription = "Add child",
                                    tint = Color.White.copy(alpha = 0.7f),
                                    modifier = Modifier.size(16.dp)
                                )
                            }
                        }
                    }
                }
            }
        }
}
