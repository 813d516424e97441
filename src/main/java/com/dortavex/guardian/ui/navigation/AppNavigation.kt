/*
 * Two ordered screen lists: all five bottom-list screens also appear in the ten-screen drawer
 * list.
 */
package com.dortavex.guardian.ui.navigation

val bottomNavItems = listOf(
    Screen.Dashboard,
    Screen.Attendance,
    Screen.Fees,
    Screen.Notice,
    Screen.Profile
)

val drawerItems = listOf(
    Screen.Dashboard,
    Screen.Attendance,
    Screen.Results,
    Screen.Fees,
    Screen.Leave,
    Screen.Notes,
    Screen.Notice,
    Screen.TrackBus,
    Screen.Profile,
    Screen.ChangePassword
)
