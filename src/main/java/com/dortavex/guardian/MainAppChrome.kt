package com.dortavex.guardian

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import com.dortavex.guardian.data.model.AppVersionInfo
import com.dortavex.guardian.ui.navigation.Screen
import com.dortavex.guardian.ui.navigation.bottomNavItems
import com.dortavex.guardian.ui.navigation.drawerItems
import com.dortavex.guardian.ui.theme.Primary
import com.dortavex.guardian.viewmodel.AuthUiState
import com.dortavex.guardian.viewmodel.AuthViewModel
import com.dortavex.guardian.viewmodel.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The drawer: the active child's header, the child switcher, the screens, the update check and logout. */
@Composable
fun MainAppDrawerContent(
    authState: AuthUiState,
    scope: CoroutineScope,
    authViewModel: AuthViewModel,
    drawerState: DrawerState,
    showAddChildSheet: MutableState<Boolean>,
    currentRoute: String?,
    navigateTo: (String) -> Unit,
    context: Context,
    updateInfo: MutableState<AppVersionInfo?>,
    showUpdateDialog: MutableState<Boolean>,
    showUpToDateDialog: MutableState<Boolean>
) {
    val authStateHolder = rememberUpdatedState(authState)
    Column(Modifier.verticalScroll(rememberScrollState())) {
        // The header's texts are white, so it sits on the primary colour.
        Column(Modifier.fillMaxWidth().background(Primary)) {
            MainAppDrawerHeader(authStateHolder, scope, authViewModel, drawerState, showAddChildSheet)
        }
        LazyRow(
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            content = ChildSwitcherItems(authStateHolder, scope, authViewModel, drawerState, showAddChildSheet)
        )
        HorizontalDivider()
        drawerItems.forEach { screen ->
            NavigationDrawerItem(
                label = { Text(screen.title) },
                icon = { Icon(screen.icon, contentDescription = null) },
                selected = currentRoute == screen.route,
                onClick = {
                    scope.launch { drawerState.close() }
                    navigateTo(screen.route)
                },
                modifier = Modifier.padding(horizontal = 12.dp)
            )
        }
        HorizontalDivider()
        NavigationDrawerItem(
            label = {
                Column {
                    Text("Check for updates")
                    Text("Version ${BuildConfig.VERSION_NAME}", color = Color.Gray)
                }
            },
            icon = { Icon(Icons.Default.SystemUpdate, contentDescription = null) },
            selected = false,
            onClick = {
                scope.launch {
                    drawerState.close()
                    val latest = checkForUpdate(context, updateInfo.value, false, showUpdateDialog.value) { info ->
                        updateInfo.value = info
                        showUpdateDialog.value = true
                    }
                    if (latest != null && latest.versionCode <= BuildConfig.VERSION_CODE) showUpToDateDialog.value = true
                }
            },
            modifier = Modifier.padding(horizontal = 12.dp)
        )
        NavigationDrawerItem(
            label = { Text("Logout") },
            icon = { Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null) },
            selected = false,
            onClick = {
                scope.launch { drawerState.close() }
                authViewModel.logout()
            },
            modifier = Modifier.padding(horizontal = 12.dp)
        )
    }
}

/** Title of the current screen; the menu opens the drawer, and in checkout a back arrow leaves it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainAppTopBar(
    currentTitle: String,
    inCheckout: Boolean,
    leaveCheckout: () -> Unit,
    scope: CoroutineScope,
    drawerState: DrawerState,
    currentRoute: String?,
    mainViewModel: MainViewModel
) {
    TopAppBar(
        title = { Text(currentTitle) },
        navigationIcon = {
            if (inCheckout) {
                IconButton(onClick = leaveCheckout) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
            } else {
                IconButton(onClick = { scope.launch { drawerState.open() } }) {
                    Icon(Icons.Default.Menu, contentDescription = "Menu")
                }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Primary,
            titleContentColor = Color.White,
            navigationIconContentColor = Color.White
        )
    )
}

/** One item per bottomNavItems, in a row of its own inside the NavigationBar. */
@Composable
fun BottomNavItems(navigateTo: (String) -> Unit, navBackStackEntry: State<NavBackStackEntry?>) {
    val currentRoute = navBackStackEntry.value?.destination?.route
    Row(Modifier.fillMaxWidth().selectableGroup()) {
        bottomNavItems.forEach { screen ->
            NavigationBarItem(
                selected = currentRoute == screen.route,
                onClick = { navigateTo(screen.route) },
                icon = { Icon(screen.icon, contentDescription = null) },
                label = { Text(screen.title) }
            )
        }
    }
}

/**
 * The screens of the app under the bars. A pending deep link switches to its child first, waits
 * until that child is active, then opens its screen and is cleared.
 */
@Composable
fun MainAppContent(
    navController: NavHostController,
    pendingScreen: MutableState<DeepLink?>,
    mainViewModel: MainViewModel,
    navigateTo: (String) -> Unit,
    activeChildId: Int?,
    authState: AuthUiState,
    leaveCheckout: () -> Unit,
    context: Context,
    authViewModel: AuthViewModel,
    modifier: Modifier = Modifier
) {
    val activeChildHolder = rememberUpdatedState(activeChildId)
    val authStateHolder = rememberUpdatedState(authState)
    NavHost(navController, startDestination = Screen.Dashboard.route, modifier = modifier) {
        mainAppNavGraph(mainViewModel, navigateTo, activeChildHolder, navController, authStateHolder, leaveCheckout, context)
    }
    LaunchedEffect(pendingScreen.value) {
        val link = pendingScreen.value ?: return@LaunchedEffect
        val child = link.studentDbId
        if (child != null && child != mainViewModel.activeChildId.value &&
            authStateHolder.value.allAccounts.any { it.studentDbId == child }
        ) {
            authViewModel.switchChild(child)
            mainViewModel.firstActiveChildId(child)
        }
        navigateTo(link.screen)
        pendingScreen.value = null
    }
}
