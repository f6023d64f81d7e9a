package com.elvero.app

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.hasTextExactly
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elvero.app.data.api.ApiClient
import com.elvero.app.utils.NotificationHelper
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppShellTest {
    private val backend = TestBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    @Test
    fun startWithoutSessionGoesFromSplashToLanding() {
        compose.waitUntil(10_000) { compose.onAllNodes(hasTextExactly("Paket Bulanan")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Masuk").assertExists()
        compose.onNodeWithText("Daftar").assertExists()
        assertNotNull(ApiClient.appContext)
        val manager = compose.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(manager.getNotificationChannel(NotificationHelper.CHANNEL_ID))
    }
}
