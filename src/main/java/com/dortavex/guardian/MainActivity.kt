/*
 * Hosts the launcher activity and the signed-in shell of the app. MainActivity turns a
 * notification intent into a pending DeepLink. It then shows a loading screen, the login screen or
 * MainApp, depending on AuthViewModel state. MainApp builds the navigation controller, drawer, top
 * bar, bottom bar and content, and passes the pending link down to the content. It also owns the
 * update, up-to-date and add-child flags as remembered states and gives the same state objects to
 * the drawer, so either side can open the dialogs. On every resume a coroutine runs the update
 * check; its callback stores the found info and opens the update dialog, whose Update button
 * starts the download.
 */
package com.dortavex.guardian

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.dortavex.guardian.data.model.AppVersionInfo
import com.dortavex.guardian.push.PushTokenRegistrar
import com.dortavex.guardian.ui.components.AddChildBottomSheet
import com.dortavex.guardian.ui.components.LoadingScreen
import com.dortavex.guardian.ui.navigation.Screen
import com.dortavex.guardian.ui.screens.LoginScreen
import com.dortavex.guardian.ui.theme.DortaVexTheme
import com.dortavex.guardian.viewmodel.AuthViewModel
import com.dortavex.guardian.viewmodel.MainViewModel
import kotlinx.coroutines.launch

/**
 * Top-level, so it lives for the whole process rather than one composition; token registration
 * below runs at most once per process even if MainApp leaves and re-enters composition. It is set
 * before the call is made, so it stays true whatever the call's outcome.
 */
private var pushTokenSynced = false

@Composable
fun MainApp(authViewModel: AuthViewModel, pendingScreen: MutableState<DeepLink?>) {
    val navController = rememberNavController()
    val mainViewModel: MainViewModel = viewModel()
    
    val authState by authViewModel.uiState.collectAsStateWithLifecycle()
    
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    
    val context = LocalContext.current

    // The result is ignored; the prompt is asked at most once, as decided below.
    val notificationPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ -> }
    
    // Keyed on Unit, so this runs each time MainApp enters composition.
    LaunchedEffect(Unit) {
        val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        // Asks only on Android 13 and later, where POST_NOTIFICATIONS is a runtime permission, and
        // only if it was never asked and is not granted. The flag is saved before launching, so a
        // denial or dismissal never brings the prompt back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !prefs.getBoolean("notif_permission_asked", false) &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
        ) {
            prefs.edit().putBoolean("notif_permission_asked", true).apply()
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        if (!pushTokenSynced) {
            pushTokenSynced = true
            PushTokenRegistrar.registerAllAsync(context, authViewModel.tokenManager)
        }
    }

    // Keyed on the message, so the effect reruns whenever it changes; a null message does nothing,
    // and a shown one is then cleared through the view model.
    LaunchedEffect(authState.sessionMessage) {
        authState.sessionMessage?.let { message ->
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            authViewModel.clearSessionMessage()
        }
    }
    
    val activeChildId by mainViewModel.activeChildId.collectAsStateWithLifecycle()
    
    // Helper for standard navigation inside the app (Home, Fees, Diary, etc.)
    val navigateTo: (String) -> Unit = { route ->
        navController.navigate(route) {
            // Pops back to the graph's start destination and saves the state of the popped
            // screens, so switching sections never piles up entries; launchSingleTop avoids a
            // duplicate of the top route, and restoreState brings back state saved earlier for
            // that route.
            popUpTo(navController.graph.findStartDestination().id) {
                saveState = true
            }
            launchSingleTop = true
            restoreState = true
        }
    }

    // The drawer sets these flags too, so it is handed the states themselves.
    val showAddChildSheetState = remember { mutableStateOf(false) }
    val updateInfoState = remember { mutableStateOf<AppVersionInfo?>(null) }
    val showUpdateDialogState = remember { mutableStateOf(false) }
    val showUpToDateDialogState = remember { mutableStateOf(false) }
    // These delegated vars read and write the same state objects the drawer receives, so a change
    // made on either side shows in both.
    var showAddChildSheet by showAddChildSheetState
    var updateInfo by updateInfoState
    var showUpdateDialog by showUpdateDialogState
    // Kept local and not given to the drawer; the Update button sets it.
    var installingUpdate by remember { mutableStateOf(false) }
    val showUpToDateDialog by showUpToDateDialogState

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner: the observer is registered again if the owner changes, and
    // removed on dispose so it does not outlive this composition.
    DisposableEffect(lifecycleOwner) {
        val obs = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Runs on every ON_RESUME, including the one addObserver delivers at once when the
                // owner is already resumed. The delegated values are read when the event arrives,
                // so the check gets the current info and flags.
                scope.launch {
                    checkForUpdate(context, updateInfo, installingUpdate, showUpdateDialog) { info ->
                        updateInfo = info
                        showUpdateDialog = true
                    }
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
    }

    // The progress dialog appears only for a forced update; its dismiss handler and confirm slot
    // are empty, so it cannot be closed. For an optional update nothing is shown here after Update
    // is tapped.
    if (installingUpdate) {
        val info = updateInfo
        if (info?.forceUpdate == true) {
            AlertDialog(
                onDismissRequest = { },
                confirmButton = { },
                icon = { Icon(Icons.Default.Info, contentDescription = null) },
                title = { Text("Updating") },
                text = {
                    Column {
                        // The enclosing forceUpdate check already required updateInfo to be
                        // non-null.
                        Text(
                            "Downloading version ${updateInfo!!.versionName.orEmpty()}.",
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "Tap Install when Android asks. This update is required to keep using the app.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                },
            )
        }
    }

    // For a forced update, back and outside taps do nothing and Later is left out, so Update is
    // the only way out. Because the test is != true, a null forceUpdate counts as optional. For
    // example, forceUpdate = false shows Later, and both Later and dismiss close the dialog.
    if (showUpdateDialog && updateInfo != null) {
        AlertDialog(
            onDismissRequest = {
                if (updateInfo?.forceUpdate != true) showUpdateDialog = false
            },
            confirmButton = {
                Button(onClick = {
                    showUpdateDialog = false
                    installingUpdate = true
                    updateInfo?.let { startUpdateDownload(context, it) }
                }) { Text("Update") }
            },
            dismissButton = {
                if (updateInfo?.forceUpdate != true) {
                    TextButton(onClick = { showUpdateDialog = false }) { Text("Later") }
                }
            },
            icon = { Icon(Icons.Default.Info, contentDescription = null) },
            title = { Text("Update available") },
            text = {
                Column {
                    // The enclosing check required updateInfo to be non-null in this composition.
                    Text("Version ${updateInfo!!.versionName.orEmpty()} is available.")
                    // A null, empty or whitespace-only changelog is skipped together with its
                    // spacer.
                    if (!updateInfo!!.changelog.isNullOrBlank()) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            updateInfo!!.changelog!!,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            },
        )
    }

    // This flag is only read here; the drawer sets it, and HideUpToDateDialog gets the same state
    // for both OK and dismiss.
    if (showUpToDateDialog) {
        AlertDialog(
            onDismissRequest = HideUpToDateDialog(showUpToDateDialogState),
            confirmButton = {
                TextButton(onClick = HideUpToDateDialog(showUpToDateDialogState)) { Text("OK") }
            },
            icon = { Icon(Icons.Default.Info, contentDescription = null) },
            title = { Text("Up to date") },
            text = { Text("You're using the latest version.") },
        )
    }

    // The route is null until the graph has a destination, and a null route takes the default
    // title below.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = navBackStackEntry?.destination?.route
    
    // Determine title based on current route
    val currentTitle = when (currentRoute) {
        // Matching is on the route string; any route not listed, FeeCheckout included, gets
        // "Digital School".
        Screen.Dashboard.route -> "Dashboard"
        Screen.Attendance.route -> "Attendance"
        Screen.Fees.route -> "Fees History"
        Screen.Leave.route -> "Leave List"
        Screen.Notes.route -> "My Diary"
        Screen.Notice.route -> "Notice Board"
        Screen.Results.route -> "Exam Results"
        Screen.TrackBus.route -> "Track Bus"
        Screen.Profile.route -> "Student Profile"
        Screen.ChangePassword.route -> "Change Password"
        Screen.MarkSheet.route -> "Mark Sheet"
        else -> "Digital School"
    }

    // During fee checkout the drawer swipe is disabled, and the flag is passed to both bars.
    val inCheckout = currentRoute == Screen.FeeCheckout.route

    // Shared by the top bar and the content, so every exit from checkout abandons it in the view
    // model before popping the screen.
    val leaveCheckout: () -> Unit = {
        mainViewModel.abandonCheckout()
        navController.popBackStack()
    }

    ModalNavigationDrawer(
        gesturesEnabled = !inCheckout,
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet(
                modifier = Modifier.width(300.dp)
            ) {
                MainAppDrawerContent(
                    authState = authState,
                    scope = scope,
                    authViewModel = authViewModel,
                    drawerState = drawerState,
                    showAddChildSheet = showAddChildSheetState,
                    currentRoute = currentRoute,
                    navigateTo = navigateTo,
                    context = context,
                    updateInfo = updateInfoState,
                    showUpdateDialog = showUpdateDialogState,
                    showUpToDateDialog = showUpToDateDialogState
                )
            }
        }
    ) {
        // The bottom bar gets the back stack entry as a State through rememberUpdatedState, which
        // always holds the latest entry.
        Scaffold(
            topBar = { 
                MainAppTopBar(
                    currentTitle = currentTitle,
                    inCheckout = inCheckout,
                    leaveCheckout = leaveCheckout,
                    scope = scope,
                    drawerState = drawerState,
                    currentRoute = currentRoute,
                    mainViewModel = mainViewModel
                ) 
            },
            bottomBar = { 
                MainAppBottomBar(
                    inCheckout = inCheckout,
                    navigateTo = navigateTo,
                    navBackStackEntry = rememberUpdatedState(navBackStackEntry)
                ) 
            }
        ) { innerPadding ->
            MainAppContent(
                navController = navController,
                pendingScreen = pendingScreen,
                mainViewModel = mainViewModel,
                navigateTo = navigateTo,
                activeChildId = activeChildId,
                authState = authState,
                leaveCheckout = leaveCheckout,
                context = context,
                authViewModel = authViewModel,
                modifier = Modifier.padding(innerPadding)
            )
        }
    }
    
    // The sheet stays while the flag is true; the drawer can set it, and onDismiss clears it.
    // Verification goes to authViewModel.addChild.
    if (showAddChildSheet) {
        AddChildBottomSheet(
            authState = authState,
            onVerify = { admNo, pwd -> authViewModel.addChild(admNo, pwd) },
            onDismiss = { showAddChildSheet = false },
            onClearError = { authViewModel.clearAddChildState() }
        )
    }
}

/**
 * The launcher. Shows a plain wait while the stored session is read, then the login screen or
 * MainApp. A notification's extras (type, student_id) become the DeepLink that MainApp opens.
 */
class MainActivity : ComponentActivity() {
    /**
     * Held by the activity so onNewIntent can set it after setContent; MainApp receives this same
     * state. It is not saved, so a recreated activity starts with null.
     */
    private val pendingScreen = mutableStateOf<DeepLink?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity has already opened the link of its intent.
        if (savedInstanceState == null) pendingScreen.value = deepLinkOf(intent)
        setContent {
            DortaVexTheme {
                val authViewModel: AuthViewModel = viewModel()
                val authState by authViewModel.uiState.collectAsStateWithLifecycle()
                // When loginSuccess turns true, the view model is told the navigation happened.
                LaunchedEffect(authState.loginSuccess) {
                    if (authState.loginSuccess) authViewModel.onLoginNavigated()
                }
                when {
                    // The order matters: the checking state comes first, so the login screen never
                    // shows while the stored session is still being read.
                    authState.isCheckingAuth -> LoadingScreen()
                    !authState.isAuthenticated -> LoginScreen(
                        state = authState,
                        onLogin = authViewModel::login,
                        onClearError = authViewModel::clearError
                    )
                    else -> MainApp(authViewModel, pendingScreen)
                }
            }
        }
    }

    /**
     * setIntent makes later getIntent calls return the new intent. An intent with no known type
     * returns null, which leaves any earlier pending link in place.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        deepLinkOf(intent)?.let { pendingScreen.value = it }
    }
}

/** The screen a notification of this type opens, for the child in student_id. */
internal fun deepLinkOf(intent: Intent?): DeepLink? {
    // A null intent, a missing type or an unknown type returns null straight from the when. For
    // example, type "attendance" with student_id "42" gives the Attendance route and 42.
    val screen = when (intent?.getStringExtra("type")) {
        "diary" -> Screen.Notes.route
        "attendance" -> Screen.Attendance.route
        "exam_result" -> Screen.Results.route
        else -> return null
    }
    // The intent cannot be null here, because a null intent already returned above. A missing or
    // non-numeric student_id, such as "abc", becomes a null child id.
    return DeepLink(screen, intent.getStringExtra("student_id")?.toIntOrNull())
}
