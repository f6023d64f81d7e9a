/*
 * Covers the signed-out flows: the landing offer, switching the API server, trial and paid
 * registration, login errors, biometric sign-in and logout. The Compose rule launches nothing by
 * itself, so each test first seeds the backend or the stored preferences and then starts the app
 * with launchApp, and launch-time loads see that data. The assertions check what the screen shows,
 * the rows the backend now holds, and the session that was saved. Closing and launching again
 * stands for a restart that keeps the same stored data.
 */
package com.elvero.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elvero.app.data.SessionManager
import com.elvero.app.utils.SecurePrefsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import java.io.File

@RunWith(AndroidJUnit4::class)
class AuthTest {
    private val backend = TestBackend()
    /**
     * An empty Compose rule, so no activity exists until a test calls launchApp.
     */
    private val compose = createEmptyComposeRule()

    /**
     * The backend wraps the Compose rule, so it is reachable for the whole life of every app the
     * test launches.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    private fun clickText(text: String) = compose.clickOn(text)

    /**
     * Matches only editable nodes that hold the label, so a button or heading with the same text
     * is never typed into. It scrolls the field into view first and then appends the text.
     */
    private fun type(label: String, text: String) = compose.onNode(hasText(label) and hasSetTextAction()).performScrollTo().performTextInput(text)

    @Test
    fun landingShowsTheServersOfferWithTheTrialFromItsSettings() {
        val admin = backend.adminToken
        // A 21-day trial and a deleted yearly package: the landing screen must follow what the
        // server returns, not fixed values.
        backend.call("POST", "settings", mapOf("setting_key" to "trial_duration_days", "setting_value" to "21"), admin)
        backend.call("DELETE", "subscription_packages/pkg-yearly", token = admin)
        val app = launchApp()
        compose.waitForText("Uji Coba 21 Hari")
        compose.onNodeWithText("Paket Bulanan").assertExists()
        compose.onNodeWithText("Paket Tahunan").assertDoesNotExist()
        // Items of a lazy list that are off screen are not composed, so the list is scrolled until
        // the admin contact exists before its button is clicked.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Admin Bantuan", substring = true))
        clickText("Hubungi via WhatsApp")
        assertEquals("https://wa.me/6281234567890", shadowOf(app.activity).nextStartedActivity.dataString)
    }

    @Test
    fun unreachableServerShowsOfflinePackagesUntilTheApiServerIsChanged() {
        // Port 1 on localhost refuses connections, so the first load fails and the landing screen
        // falls back to its offline packages, such as "Starter Offline".
        SessionManager(ApplicationProvider.getApplicationContext()).saveBaseUrl("http://127.0.0.1:1/index.php/api/")
        val app = launchApp()
        compose.waitForText("Starter Offline")
        compose.onNodeWithContentDescription("Ubah API Server").performClick()
        // The URL field is found by its current value. The dialog needs a successful connection
        // test before "Simpan", and the saved URL must then be the one the session returns.
        compose.onNodeWithText("http://127.0.0.1:1/index.php/api/").performTextReplacement(backend.stub.baseUrl)
        clickText("Coba Koneksi ke Server")
        compose.waitForText("Koneksi Berhasil!")
        clickText("Simpan")
        compose.waitForText("Paket Bulanan")
        assertEquals(backend.stub.baseUrl, SessionManager(app.activity).getBaseUrl())
    }

    @Test
    fun trialRegistrationMakesAnActiveStoreAndItsOwner() {
        launchApp()
        compose.waitForText("Uji Coba 14 Hari")
        // Several cards each have a "Pilih Paket" button. Matching on the sibling picks the trial
        // card, which reads 14 days because no trial setting was written.
        compose.clickOn(hasText("Pilih Paket") and hasAnySibling(hasText("Uji Coba 14 Hari")))
        compose.waitForText("Daftar Toko")
        type("Nama Toko", "Warung Baru")
        type("Nama Pemilik", "Sari")
        type("Username", "warungbaru")
        type("Password", "rahasia")
        clickText("Daftar Sekarang")
        compose.waitForText("Pendaftaran Berhasil!")
        compose.onNodeWithText("Akun Anda sudah aktif. Silakan masuk.").assertExists()
        // single() also asserts that the registration created exactly one store with this name. A
        // trial store must be active right away, and its owner must log in with the role "tenant".
        val tenant = backend.rows("tenants", backend.adminToken).single { it["name"].asString == "Warung Baru" }
        assertEquals("active", tenant["status"].asString)
        assertEquals("tenant", backend.login("warungbaru", "rahasia").role)
    }

    @Test
    fun paidRegistrationIsPendingWithProofAndOpensTheGateway() {
        val admin = backend.adminToken
        // With a gateway type set, a paid registration should end by opening the payment page.
        backend.call("POST", "settings", mapOf("setting_key" to "payment_gateway_type", "setting_value" to "midtrans"), admin)
        val app = launchApp()
        compose.waitForText("Paket Bulanan")
        compose.clickOn(hasText("Pilih Paket") and hasAnySibling(hasText("Paket Bulanan")))
        compose.waitForText("Metode Pembayaran")
        type("Nama Toko", "Toko Lunas")
        type("Nama Pemilik", "Budi")
        type("Username", "tokolunas")
        type("Password", "rahasia")
        // Picks the bank method, then answers the gallery request the app started by feeding it a
        // temporary file Uri with a RESULT_OK result.
        clickText("Bank BCA 1234567890 a.n. PT Toko Demo")
        clickText("Bukti Bayar: Galeri")
        val proof = File.createTempFile("bukti", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val pick = shadowOf(app.activity).nextStartedActivityForResult
        shadowOf(app.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(proof)))
        compose.waitForText("Bukti bayar dipilih")
        clickText("Daftar Sekarang")
        compose.waitForText("Pendaftaran Berhasil!")
        compose.onNodeWithText("Metode Pembayaran: Bank BCA").assertExists()
        val tenant = backend.rows("tenants", admin).single { it["name"].asString == "Toko Lunas" }
        // A paid store stays pending. Its subscription request carries the chosen method and a
        // proof URL uploaded to the local backend. The last intent opens the gateway's
        // subscription payment page.
        assertEquals("pending", tenant["status"].asString)
        val request = backend.rows("subscription_requests", admin).single { it["tenant_id"].asString == tenant["id"].asString }
        assertEquals("pm-bank-1", request["payment_method_id"].asString)
        assertTrue(request["payment_proof_url"].asString.startsWith("http://127.0.0.1"))
        assertTrue(shadowOf(app.activity).nextStartedActivity.dataString!!.contains("/pay/subscription/"))
    }

    @Test
    fun takenUsernameIsReported() {
        // A store that already uses this username makes the registration fail with the duplicate
        // message.
        backend.registerTenant("Toko Lama", "tokolama")
        launchApp()
        compose.waitForText("Paket Bulanan")
        clickText("Daftar")
        type("Nama Toko", "Toko Kembar")
        type("Nama Pemilik", "Ani")
        type("Username", "tokolama")
        type("Password", "rahasia")
        clickText("Daftar Sekarang")
        compose.waitForText("Username sudah digunakan")
    }

    @Test
    fun loginReportsWrongPasswordAndPendingStoreThenOpensTheDashboard() {
        backend.registerTenant("Toko Uji", "tokouji")
        // One active store and one pending store, so the same form can show a wrong password, a
        // pending verification and then a successful login.
        backend.registerTenant("Toko Tunggu", "tokotunggu", status = "pending")
        val app = launchApp()
        compose.waitForText("Paket Bulanan")
        clickText("Masuk")
        type("Username", "tokouji")
        type("Password", "salah")
        clickText("Masuk")
        compose.waitForText("Username atau password salah")
        compose.onNodeWithText("tokouji").performTextReplacement("tokotunggu")
        // The password field is found by its masked text: "salah" has five characters, so it shows
        // five bullets.
        compose.onNodeWithText("•••••").performTextReplacement("rahasia")
        clickText("Masuk")
        compose.waitForText("Akun Anda sedang dalam proses verifikasi oleh Admin. Harap tunggu.")
        // Only the username changes here; the password field still holds "rahasia" from the step
        // above.
        compose.onNodeWithText("tokotunggu").performTextReplacement("tokouji")
        clickText("Masuk")
        compose.waitForText("Toko Uji")
        assertEquals("tokouji", SessionManager(app.activity).getUser()?.username)
        // Closing and launching again must open the dashboard straight away, because the session
        // was saved.
        app.close()
        launchApp()
        compose.waitForText("Toko Uji")
    }

    @Test
    fun biometricSignInOnceTurnedOn() {
        backend.registerTenant("Toko Uji", "tokouji")
        val app = launchApp()
        compose.waitForText("Paket Bulanan")
        clickText("Masuk")
        type("Username", "tokouji")
        type("Password", "rahasia")
        // The biometric switch is turned on before logging in. After a restart, the landing screen
        // should offer biometric sign-in.
        clickText("Aktifkan login biometrik")
        clickText("Masuk")
        compose.waitForText("Toko Uji")
        assertTrue(SecurePrefsManager(app.activity).isBiometricEnabled())
        app.close()
        launchApp()
        compose.waitForText("Masuk dengan Biometrik")
        clickText("Masuk dengan Biometrik")
        // Lets the prompt open before the shadow approves the current biometric session.
        compose.waitForIdle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        compose.waitForText("Toko Uji")
    }

    @Test
    fun logoutFromEachDashboardClearsSessionAndOpensLogin() {
        // A session stored before launch opens the store dashboard with no login step.
        backend.signIn(backend.registerTenant("Toko Uji", "tokouji"))
        val app = launchApp()
        compose.waitForText("Toko Uji")
        compose.onNodeWithContentDescription("Keluar").performClick()
        compose.waitForText("Masuk ke Akun")
        assertNull(SessionManager(app.activity).getUser())
        // The built-in superadmin account checks that logging out also works from the superadmin
        // dashboard.
        type("Username", "superadmin")
        type("Password", "admin123")
        clickText("Masuk")
        compose.waitForText("Dashboard Superadmin")
        compose.onNodeWithContentDescription("Keluar").performClick()
        compose.waitForText("Masuk ke Akun")
        assertNull(SessionManager(app.activity).getUser())
    }
}
