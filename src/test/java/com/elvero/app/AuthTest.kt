package com.elvero.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elvero.app.data.SessionManager
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AuthTest {
    private val backend = TestBackend()
    private val owner = SignedIn(backend) { registerTenant("Toko Uji", "tokouji") }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(owner).around(compose)

    @Test
    fun logoutFromTenantDashboardClearsSessionAndOpensLogin() {
        compose.waitForText("Toko Uji")
        compose.onNodeWithContentDescription("Keluar").performClick()
        compose.waitForText("Masuk")
        assertNull(SessionManager(compose.activity).getUser())
    }
}
