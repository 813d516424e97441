/*
 * Shows the child's bus transport status from a TransportUiState: an arrival estimate, the pickup
 * status, the assigned stop, a card for each driver, and a button that dials the transport phone
 * number. Apart from scroll position the screen keeps no state; refreshing goes back to the
 * caller. The full-screen loading view is shown only while the first load runs, and the
 * full-screen error view only when nothing else is known, so a later failed poll leaves the last
 * data visible below its message. InfoCard gives every block the same card frame.
 */
package com.dortavex.guardian.ui.screens

import android.content.Intent
import android.location.Location
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dortavex.guardian.ui.components.ErrorScreen
import com.dortavex.guardian.ui.components.LoadingScreen
import com.dortavex.guardian.ui.components.StatusChip
import com.dortavex.guardian.ui.theme.Error
import com.dortavex.guardian.ui.theme.OnSurface
import com.dortavex.guardian.ui.theme.Primary
import com.dortavex.guardian.ui.theme.Success
import com.dortavex.guardian.ui.theme.Surface
import com.dortavex.guardian.ui.theme.TextSecondary
import com.dortavex.guardian.ui.theme.Warning
import com.dortavex.guardian.viewmodel.TransportUiState
import java.util.Locale
import kotlin.math.ceil

@Composable
fun TrackBusScreen(state: TransportUiState, onRefresh: () -> Unit) {
    // hasData is true when any of the five sources holds something. It decides whether an error
    // takes the whole screen and whether the "no transport information" line appears.
    val hasData = state.myPickup != null || state.myStop != null || state.drivers.isNotEmpty() ||
        state.transportPhone != null || state.etaMinutes != null
    when {
        // Later reloads keep the content on screen, because loading only counts while firstLoad is
        // set.
        state.firstLoad && state.loading -> LoadingScreen()
        state.error != null && !hasData -> ErrorScreen(state.error, onRefresh)
        else -> Column(Modifier.fillMaxSize()) {
            // Refresh stays in view above the scrolling content
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.End) {
                IconButton(onClick = onRefresh) { Icon(Icons.Default.Refresh, "Refresh", tint = Primary) }
            }
            // weight(1f) gives the scrolling area the height left below the refresh row, so only
            // the content scrolls.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The last data stays on screen below a failed poll's message
                state.error?.let { Text(it, color = Error, style = MaterialTheme.typography.bodySmall) }
                // This line is only reached without an error, because an error with no data has
                // already taken the whole screen.
                if (!hasData) Text("No transport information yet", color = TextSecondary)
                // The estimate is rounded up to whole minutes, so 2.1 becomes 3 and reads
                // "Arriving in 3 min", while 2.0 stays 2 and counts as near.
                state.etaMinutes?.let { eta ->
                    val minutes = ceil(eta).toInt()
                    // The server times the bus that picked the child up, else the positioned bus nearest the stop
                    val stop = state.myStop
                    // The first choice is a positioned driver who picked the child up. Otherwise
                    // the pick is the positioned driver with the smallest straight-line distance
                    // to the stop, which distanceBetween writes into a one-element array. Only
                    // drivers with hasLocation reach the !! on their coordinates. When no driver
                    // has a position, driver is null and the card has no driver line.
                    val driver = state.drivers.firstOrNull { it.pickedMyChild && it.hasLocation } ?: state.drivers.filter { it.hasLocation }.minByOrNull {
                        FloatArray(1).apply { Location.distanceBetween(it.latitude!!, it.longitude!!, stop?.latitude ?: 0.0, stop?.longitude ?: 0.0, this) }[0]
                    }
                    // The near cut-off is two minutes or less, taken after rounding up.
                    val estimate = EtaEstimate(minutes, minutes <= 2, driver?.displayName)
                    InfoCard {
                        Text(if (estimate.near) "Bus is near your stop" else "Arriving in ${estimate.minutes} min",
                            style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = if (estimate.near) Success else Primary)
                        estimate.driverName?.let { Text("Driver: $it", color = TextSecondary) }
                    }
                }
                state.myPickup?.let { p ->
                    InfoCard {
                        // The chip's text and its colour both follow pickedUp.
                        StatusChip(if (p.pickedUp) "Picked up" else "Not picked up yet", if (p.pickedUp) Success else Warning)
                        p.locationName?.let { Text("At: $it", color = OnSurface) }
                        p.pickedAt?.let { Text("Time: $it", color = TextSecondary) }
                    }
                }
                state.myStop?.let { s ->
                    InfoCard {
                        Text("My stop", style = MaterialTheme.typography.labelMedium, color = TextSecondary)
                        Text(s.name ?: "Unnamed stop", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, color = OnSurface)
                        // Coordinates print with five decimals in US locale, so the separator is
                        // always a dot.
                        if (s.hasLocation) Text(String.format(Locale.US, "%.5f, %.5f", s.latitude, s.longitude), color = TextSecondary)
                    }
                }
                // Every driver gets a card, with or without a position. The chip marks the drivers
                // who picked the child up.
                state.drivers.forEach { d ->
                    InfoCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(d.displayName, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, color = OnSurface)
                            if (d.pickedMyChild) StatusChip("Picked your child", Success)
                        }
                        d.recordedAt?.let { Text("Last seen: $it", style = MaterialTheme.typography.bodySmall, color = TextSecondary) }
                    }
                }
                // A blank phone number hides the button just as a null one does.
                state.transportPhone?.takeIf { it.isNotBlank() }?.let { phone ->
                    val context = LocalContext.current
                    // ACTION_DIAL opens the dialer with the number filled in and needs no call
                    // permission; the user still places the call.
                    Button(onClick = { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))) }, Modifier.fillMaxWidth()) {
                        Icon(Icons.Default.Call, null)
                        Spacer(Modifier.width(8.dp))
                        Text("Call transport")
                        Spacer(Modifier.width(8.dp))
                        Text(phone, color = Color.White.copy(alpha = 0.8f))
                    }
                }
            }
        }
    }
}

@Composable
private fun InfoCard(content: @Composable ColumnScope.() -> Unit) {
    // Content goes straight into the padded Column with no spacing of its own, so the lines inside
    // a card sit directly on top of each other.
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = Surface)) {
        Column(Modifier.fillMaxWidth().padding(16.dp), content = content)
    }
}
