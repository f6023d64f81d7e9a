/*
 * Drives MainActivity under Robolectric through its shell behaviour: the landing screen after the
 * splash, a crash report shown at the next launch, an offline banner fed by connectivity
 * callbacks, an update prompt built from server settings, and the dark-mode toggle. The rule chain
 * runs the backend first, then the handler rule, then the Compose rule that launches the activity.
 * That order puts the host's uncaught-exception handler in place before MainActivity installs its
 * own. Recreating the activity scenario stands for a later launch of the app.
 */
package com.elvero.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elvero.app.data.api.ApiClient
import com.elvero.app.utils.NotificationHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(AndroidJUnit4::class)
class AppShellTest {
    /**
     * Outermost rule, so the backend is up before any launch and stays up until the activity is
     * gone.
     */
    private val backend = TestBackend()
    /** How many of the app's handlers a crash passed through before it reached the host's. */
    private var appHandlersOfLastCrash = 0
    /**
     * Runs between the backend and the activity launch. The handler it installs neither rethrows
     * nor ends the process. It counts the stack frames of app classes, leaving out this test class
     * and its nested and anonymous classes, so the count shows how much app code a crash passed
     * through before it got here.
     */
    private val before = object : ExternalResource() {
        override fun before() {
            // No handler of the host's below MainActivity's, so a reported crash does not end the test run.
            Thread.setDefaultUncaughtExceptionHandler { _, _ ->
                appHandlersOfLastCrash = Thread.currentThread().stackTrace
                    .count { it.className.startsWith("com.elvero.app.") && !it.className.startsWith(AppShellTest::class.java.name) }
            }
        }
    }
    /**
     * Innermost rule: MainActivity launches only after the handler above is installed.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(before).around(compose)

    @Test
    fun startWithoutSessionGoesFromSplashToLanding() {
        // With no stored session, this package name only appears once the splash has handed over
        // to the landing screen.
        compose.waitForText("Paket Bulanan")
        compose.onNodeWithText("Masuk").assertExists()
        // Startup must have given ApiClient a context and created the notification channel before
        // the landing screen shows.
        assertNotNull(ApiClient.appContext)
        val manager = compose.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(manager.getNotificationChannel(NotificationHelper.CHANNEL_ID))
    }

    @Test
    fun crashIsReportedAtNextLaunchUntilClosed() {
        // Calls the handler that MainActivity installed at launch, which stands for a real crash.
        // The recreate that follows plays the next launch, where the report must appear.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("Uji kerusakan"))
        compose.activityRule.scenario.recreate()
        compose.waitForText("Oops! Aplikasi Berhenti. Error:")
        compose.onNodeWithText("Uji kerusakan", substring = true).assertExists()
        // Closing the report returns to the landing screen; the next recreate checks that the
        // report was cleared and does not come back.
        compose.onNodeWithText("Tutup Laporan").performScrollTo().performClick()
        compose.waitForText("Paket Bulanan")
        compose.activityRule.scenario.recreate()
        compose.waitForText("Paket Bulanan")
        compose.onNodeWithText("Oops! Aplikasi Berhenti. Error:").assertDoesNotExist()
        // Each launch replaces the last one's handler rather than wrapping it.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("Uji kedua"))
        // After two launches, a second crash should reach the host's handler with exactly one app
        // frame on the stack.
        assertEquals(1, appHandlersOfLastCrash)
    }

    @Test
    fun offlineBannerFollowsConnectivity() {
        // The shadow lets the test set the active network and reach the callbacks the app
        // registered with ConnectivityManager.
        val connectivity = shadowOf(compose.activity.getSystemService(ConnectivityManager::class.java))
        compose.waitForText("Paket Bulanan")
        // Both the active network info and the registered callbacks are changed, so the app sees
        // the loss whether it polls the state or listens for changes.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        connectivity.networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        compose.waitForText("Tidak ada koneksi internet")
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        connectivity.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        // Waits up to five seconds for the banner to be gone, because waitForText can only wait
        // for text that appears.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Tidak ada koneksi internet").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun newerReleaseInSettingsOffersTheDownload() {
        val admin = backend.adminToken
        // Writes four settings with the admin token. The test expects version code 2 to count as
        // newer than the running build.
        mapOf("latest_version_code" to "2", "latest_version_name" to "1.1", "update_download_url" to "https://unduh.example/pos-1.1.apk",
            "update_release_notes" to "Perbaikan kasir").forEach { (key, value) ->
            backend.call("POST", "settings", mapOf("setting_key" to key, "setting_value" to value), admin)
        }
        // Recreating makes the app read the settings again at launch, which is when the update
        // dialog is decided.
        compose.activityRule.scenario.recreate()
        compose.waitForText("Update Tersedia")
        compose.onNodeWithText("Perbaikan kasir", substring = true).assertExists()
        compose.onNodeWithText("Update Sekarang").performClick()
        // The update button should open the download URL in a VIEW intent and dismiss the dialog.
        val opened = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://unduh.example/pos-1.1.apk", opened.dataString)
        compose.onNodeWithText("Update Tersedia").assertDoesNotExist()
    }

    @Test
    fun darkModeToggleSwitchesTheTheme() {
        compose.waitForText("Paket Bulanan")
        // The toggle's content description switches from "Mode Gelap" to "Mode Terang" once the
        // dark theme is on.
        compose.onNodeWithContentDescription("Mode Gelap").performClick()
        compose.onNodeWithContentDescription("Mode Terang").assertExists()
    }
}
