/*
 * Puts a crash handler in place that saves the stack trace of an uncaught exception to private
 * preferences, then builds the Compose screen. If a trace was saved on an earlier run, the screen
 * shows that report in place of the app until the user closes it. Otherwise it shows the
 * navigation graph in a column at most 600 dp wide, with a red offline banner that slides up from
 * the bottom. When the device is online it checks for a newer version and offers a dialog that
 * opens the download link. The dark-mode flag is composition state that AppTheme reads and the
 * navigation graph toggles.
 */
package com.elvero.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import com.elvero.app.data.api.ApiClient
import com.elvero.app.ui.navigation.RootNavigationGraph
import com.elvero.app.utils.NetworkMonitor
import com.elvero.app.utils.NotificationHelper
import com.elvero.app.utils.UpdateChecker
import com.elvero.app.utils.UpdateInfo

class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keep the previous handler so the crash still reaches the system after it is saved.
        // Without chaining, the process would be left in a broken state instead of terminating.
        // The handler of an earlier MainActivity is replaced, not wrapped, so a recreated activity
        // neither lengthens the chain nor stays held by it.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        val defaultHandler = (previousHandler as? CrashReportHandler)?.defaultHandler ?: previousHandler
        // The handler gets applicationContext rather than the activity, so this static handler
        // does not keep the activity alive.
        Thread.setDefaultUncaughtExceptionHandler(CrashReportHandler(applicationContext, defaultHandler))

        enableEdgeToEdge()

        ApiClient.initialize(this)
        val notificationHelper = NotificationHelper(this)
        notificationHelper.createNotificationChannel()

        val networkMonitor = NetworkMonitor(this)

        setContent {
            // Held with remember, so it starts as light on every launch and resets when the
            // activity is recreated.
            var isDarkMode by remember { mutableStateOf(false) }
            val context = LocalContext.current
            // Because the initial value is true, the banner stays hidden and the update check
            // below runs before the monitor reports anything.
            val isOnline by networkMonitor.isConnected().collectAsState(initial = true)
            var updateInfo by remember { mutableStateOf<UpdateInfo?>(null) }

            // Keyed on isOnline, so going offline cancels a check that is still running, and each
            // change from offline to online checks again, which can bring back a dialog the user
            // dismissed.
            LaunchedEffect(isOnline) {
                if (isOnline) {
                    val info = UpdateChecker.checkForUpdate()
                    val currentVersion = UpdateChecker.getCurrentVersionCode(context)
                    // A missing result shows nothing; for example, a remote versionCode of 12
                    // against an installed 11 sets the dialog, while an equal or lower one leaves
                    // it unset.
                    if (info != null && info.versionCode > currentVersion) {
                        updateInfo = info
                    }
                }
            }

            // The file name and the last_error key must match the ones CrashReportHandler writes,
            // or saved crashes are never shown.
            val prefs = remember { context.getSharedPreferences("debug_prefs", Context.MODE_PRIVATE) }
            // Read once at first composition, so a trace saved during this run only appears on the
            // next launch.
            var errorLog by remember { mutableStateOf(prefs.getString("last_error", null)) }

            AppTheme(
                darkTheme = isDarkMode,
                dynamicColor = false
            ) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // The report branch replaces the whole app screen, and the update dialog too,
                    // because that dialog sits in the else branch.
                    if (errorLog != null) {
                        // === TAMPILAN ERROR DARI CRASH SEBELUMNYA ===
                        Column(modifier = Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())) {
                            Text("Oops! Aplikasi Berhenti. Error:", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.titleLarge)
                            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
                            Text(errorLog ?: "Unknown error", style = MaterialTheme.typography.bodySmall)
                            Spacer(Modifier.height(16.dp))
                            // clear() empties the whole debug_prefs file, not just last_error;
                            // apply() writes in the background while the null state switches to
                            // the normal screen at once.
                            Button(onClick = {
                                prefs.edit().clear().apply()
                                errorLog = null
                            }) { Text("Tutup Laporan") }

                        }
                    } else {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                        // The outer TopCenter box centres this column on wide screens once the 600
                        // dp cap applies.
                        Box(modifier = Modifier.fillMaxHeight().widthIn(max = 600.dp), contentAlignment = Alignment.TopStart) {
                            Column(modifier = Modifier.fillMaxSize()) {
                                // weight(1f) gives the navigation graph the height the banner
                                // leaves over, so the banner pushes the content up instead of
                                // covering it.
                                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                                    RootNavigationGraph(
                                        isDarkMode = isDarkMode,
                                        onToggleDarkMode = { isDarkMode = !isDarkMode }
                                    )
                                }

                                // The lambdas return the full height, so the banner moves in from
                                // below its own edge and leaves the same way.
                                AnimatedVisibility(
                                    visible = !isOnline,
                                    enter = slideInVertically { it },
                                    exit = slideOutVertically { it }
                                ) {
                                    Surface(color = Color(0xFFD32F2F), modifier = Modifier.fillMaxWidth()) {
                                        Text("Tidak ada koneksi internet", color = Color.White, modifier = Modifier.padding(8.dp), textAlign = TextAlign.Center, fontWeight = FontWeight.Bold)
                                    }
                                }
                            }
                        }
                    }

                    updateInfo?.let { info ->
                        AlertDialog(
                            onDismissRequest = { updateInfo = null },
                            confirmButton = {
                                Button(onClick = {
                                    try {
                                        // If starting the viewer throws, for example because no
                                        // app can handle the link, a toast is shown instead; the
                                        // dialog is closed in both cases.
                                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl))
                                        context.startActivity(intent)
                                    } catch (e: Exception) {
                                        Toast.makeText(context, "Tidak dapat membuka link download", Toast.LENGTH_SHORT).show()
                                    }
                                    updateInfo = null
                                }) { Text("Update Sekarang") }
                            },
                            dismissButton = {
                                TextButton(onClick = { updateInfo = null }) { Text("Nanti Saja") }
                            },
                            title = { Text("Update Tersedia") },
                            text = {
                                Column {
                                    Text("Versi baru (${info.versionName}) telah tersedia.")
                                    // The notes may be null, and in that case, or when they are
                                    // empty, the notes block and its spacer are left out.
                                    if (!info.releaseNotes.isNullOrEmpty()) {
                                        Spacer(Modifier.height(8.dp))
                                        Text("Catatan rilis:\n${info.releaseNotes}", style = MaterialTheme.typography.bodySmall)
                                    }
                                }
                            }
                        )
                    }
                        } // Tutup Else Error
                }
            }
        }
    }
}

/** Saves an uncaught exception for the crash report of the next launch, then hands it on. */
private class CrashReportHandler(
    private val context: Context,
    val defaultHandler: Thread.UncaughtExceptionHandler?
) : Thread.UncaughtExceptionHandler {
    /**
     * Runs on the crashing thread just before the process ends.
     */
    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        val prefs = context.getSharedPreferences("debug_prefs", Context.MODE_PRIVATE)
        // commit() writes synchronously, because a background apply() could be lost when the
        // process dies; each crash overwrites the last, so only the latest is kept.
        prefs.edit().putString("last_error", throwable.stackTraceToString()).commit()
        // With no earlier handler, nothing runs after the trace is saved.
        defaultHandler?.uncaughtException(thread, throwable)
    }
}

/**
 * Dynamic colours apply only on Android 12 (API S) and later when dynamicColor is true;
 * MainActivity passes false, so it always gets the default light or dark Material 3 scheme.
 */
@Composable
fun AppTheme(
    darkTheme: Boolean = androidx.compose.foundation.isSystemInDarkTheme(),
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val colorScheme = if (dynamicColor && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
        if (darkTheme) androidx.compose.material3.dynamicDarkColorScheme(context) else androidx.compose.material3.dynamicLightColorScheme(context)
    } else {
        if (darkTheme) androidx.compose.material3.darkColorScheme() else androidx.compose.material3.lightColorScheme()
    }

    androidx.compose.material3.MaterialTheme(
        colorScheme = colorScheme,
        content = content
    )
}
