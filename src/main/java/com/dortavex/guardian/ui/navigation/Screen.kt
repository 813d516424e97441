/*
 * Defines the closed set of navigation destinations, each pairing a route string with a display
 * title and a Material icon; being sealed, a when over Screen can be exhaustive without an else
 * branch.
 */
package com.dortavex.guardian.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.DirectionsBus
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Login
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Payment
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.School
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * No route here declares argument placeholders, so each one is a fixed string.
 */
sealed class Screen(val route: String, val title: String, val icon: ImageVector) {
    /**
     * Login appears in neither bottomNavItems nor drawerItems.
     */
    data object Login : Screen("login", "Login", Icons.Default.Login)

    data object Dashboard : Screen("dashboard", "Dashboard", Icons.Default.Dashboard)
    data object Attendance : Screen("attendance", "Attendance", Icons.Default.FactCheck)
    data object Results : Screen("results", "Exam Results", Icons.Default.School)
    /**
     * MarkSheet and FeeCheckout are also absent from both menu lists; they share icons with
     * Results and Fees respectively.
     */
    data object MarkSheet : Screen("mark_sheet", "Mark Sheet", Icons.Default.School)
    data object Fees : Screen("fees", "Fees", Icons.Default.Payment)
    data object FeeCheckout : Screen("fee_checkout", "Payment", Icons.Default.Payment)
    data object Notes : Screen("notes", "My Diary", Icons.Default.MenuBook)
    data object Notice : Screen("notice", "Notice", Icons.Default.Campaign)
    data object Leave : Screen("leave", "Leave", Icons.Default.EventBusy)
    data object TrackBus : Screen("track_bus", "Track Bus", Icons.Default.DirectionsBus)
    data object Profile : Screen("profile", "Profile", Icons.Default.Person)
    data object ChangePassword : Screen("change_password", "Change Password", Icons.Default.Lock)
}
