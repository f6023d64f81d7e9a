/*
 * Tests the settings screen against the backend as a store owner and as a staff member: saving the
 * store profile with logo, fee, switches and a GPS origin; downloading QR codes; adding and
 * deleting a QRIS payment method; requesting a subscription; and adding staff and changing a
 * password. Extension helpers on the compose rule open the settings and answer the gallery picker,
 * and StreetGeocoder replaces geocoding with a fixed street address. Each test acts in the UI,
 * then polls backend rows until the change has arrived, since the app's saves run asynchronously.
 * StaffSettingsTest signs in as a staff user created during seeding instead of the owner.
 */
package com.elvero.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Environment
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elvero.app.ui.screens.DASHBOARD_REFRESH_MILLIS
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/**
 * The alias lets the helpers below be written as extensions callable directly on the rule.
 */
private typealias Compose = AndroidComposeTestRule<*, MainActivity>

/**
 * Settings open only after the dashboard shows the store name, and the "Simpan Profil" button
 * marks the settings screen as loaded.
 */
private fun Compose.openSettings() {
    waitForText("Toko Uji")
    onNodeWithText("Pengaturan").performScrollTo().performClick()
    waitForText("Simpan Profil")
}

/** Waits for work that the main looper finishes (this idles it, as a bare waitUntil does not). */
private fun Compose.scrollClick(text: String, substring: Boolean = false) = onNodeWithText(text, substring).performScrollTo().performClick()

/**
 * Draws a blank 16×16 bitmap and encodes it as a real PNG, so uploads that check for an image
 * accept it; PNG is lossless, so the quality value 100 has no effect.
 */
private fun pngBytes(): ByteArray =
    ByteArrayOutputStream().also { Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

/** Clicks the gallery button and answers the picker with a PNG file (past the dashboard's permission request). */
private fun Compose.pickFromGallery(button: String, bytes: ByteArray = pngBytes()) {
    // Clicking the button starts the picker request that is answered below.
    onNodeWithText(button).performScrollTo().performClick()
    // Every call rewrites the same cache file, so a later pick replaces the earlier bytes.
    val file = File(activity.cacheDir, "pick.png").apply { writeBytes(bytes) }
    val shadow = shadowOf(activity)
    // Reads started-for-result requests in order, skipping any that are not the content picker,
    // such as a permission request.
    val picker = generateSequence { shadow.nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_GET_CONTENT }
    shadow.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    // Idles the UI so the app has handled the picked file before the caller continues.
    waitForIdle()
}

/** The device's geocoder, answering every position with one street address. */
@Implements(Geocoder::class)
class StreetGeocoder {
    /**
     * Replaces only the listener-based lookup: the listener receives the result immediately,
     * whatever coordinates and limit are passed.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int, listener: Geocoder.GeocodeListener) {
        listener.onGeocode(listOf(Address(Locale.ROOT).apply { setAddressLine(0, "Jl. Sudirman No. 1") }))
    }
}

@RunWith(AndroidJUnit4::class)
class StoreSettingsTest {
    private val backend = TestBackend()
    private val owner = SignedIn(backend) { registerTenant("Toko Uji", "tokouji") }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(owner).around(compose)

    /**
     * Reads the store's current record straight from the server under the owner's token, so each
     * call sees the latest saved state.
     */
    private fun tenant() = backend.call("GET", "tenants/tenant-tokouji", token = owner.user.token).asJsonObject["data"].asJsonObject

    @Test
    @Config(shadows = [StreetGeocoder::class])
    fun profileSavesLogoSwitchesFeesAndGpsOrigin() {
        compose.openSettings()
        // performTextReplacement replaces whatever the field already shows instead of appending to
        // it.
        compose.onNodeWithText("Nama Toko").performTextReplacement("Toko Baru")
        compose.onNodeWithText("Ongkir per Km").performScrollTo().performTextReplacement("2500")
        compose.pickFromGallery("Logo: Galeri")
        // One click each, so all four switches must start off for the saved values to be true.
        listOf("Layanan Antar (Delivery)", "Bayar di Tempat (COD)", "Izinkan Kasbon", "Sistem Antrean").forEach { compose.scrollClick(it) }
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = -6.2; longitude = 106.8 }
        // Sets the GPS fix the app reads as the last known location, at -6.2, 106.8.
        shadowOf(compose.activity.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
        compose.scrollClick("Ambil Lokasi GPS")
        // The address shown comes from StreetGeocoder, proving that the coordinates went through
        // reverse geocoding.
        compose.waitForText("Jl. Sudirman No. 1")
        compose.scrollClick("Simpan Profil")
        // The logo URL is polled because the logo upload must finish before the profile save; it
        // goes under uploads/tenants.
        compose.waitFor { tenant()["logo_url"]?.asString?.contains("/uploads/tenants/") == true }
        val saved = tenant()
        assertEquals("Toko Baru", saved["name"].asString)
        listOf("allow_delivery", "allow_cod", "allow_kasbon", "use_queue_system").forEach { assertTrue(it, saved[it].asBoolean) }
        assertEquals(2500.0, saved["delivery_fee_per_km"].asDouble, 0.0)
        assertEquals("Jl. Sudirman No. 1", saved["origin_address"].asString)
        // The coordinates are compared as text, so they must be stored as "-6.2" and "106.8"
        // exactly, not as rounded or padded numbers.
        assertEquals("-6.2", saved["origin_latitude"].asString)
        assertEquals("106.8", saved["origin_longitude"].asString)
    }

    @Test
    fun qrCodeDownloadsToPicturesPlainAndWithLogo() {
        // The public Pictures directory, where both downloads are expected to land.
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        compose.openSettings()
        compose.scrollClick("Unduh QR")
        compose.waitFor { ShadowToast.getTextOfLatestToast() == "QR Code berhasil diunduh ke Galeri Foto / Pictures!" }
        // Checks for a non-empty PNG whose name starts with the store's QR prefix.
        assertTrue(pictures.listFiles()!!.any { it.name.startsWith("QR_toko-uji") && it.name.endsWith(".png") && it.length() > 0 })

        // Uploads a logo directly, bypassing the UI: a multipart form with the tenants type and
        // the PNG bytes as the image part.
        val upload = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("type", "tenants")
            .addFormDataPart("image", "logo.png", pngBytes().toRequestBody("image/png".toMediaType())).build()
        // Posts to the server's upload_image endpoint and takes the returned URL from the JSON
        // body's url field.
        val logoUrl = OkHttpClient().newCall(Request.Builder().url(backend.stub.baseUrl + "upload_image").post(upload).build()).execute()
            .use { JsonParser.parseString(it.body!!.string()).asJsonObject["url"].asString }
        backend.call("PUT", "tenants/tenant-tokouji", mapOf("logo_url" to logoUrl), owner.user.token)
        // Moves the clock past the refresh period, so the app reloads the store and sees its new
        // logo.
        compose.mainClock.advanceTimeBy(DASHBOARD_REFRESH_MILLIS + 1000)
        // Waits up to ten seconds for the logo button to become enabled, which happens only once
        // the store has a logo.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Unduh QR + Logo") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.scrollClick("Unduh QR + Logo")
        compose.waitFor { ShadowToast.getTextOfLatestToast() == "QR Code Toko beserta Logo berhasil diunduh ke Galeri Foto / Pictures!" }
        // The logo version is written as a separate file next to the plain one, so two files share
        // the prefix.
        assertEquals(2, pictures.listFiles()!!.count { it.name.startsWith("QR_toko-uji") })
    }

    @Test
    fun paymentMethodWithQrisImageIsAddedThenDeleted() {
        val methods = { backend.rows("tenant_payment_methods", owner.user.token!!) }
        // Fills the add-payment-method dialog and picks the QRIS image; each call opens a fresh
        // dialog.
        fun addQris(image: ByteArray) {
            compose.scrollClick("Tambah Metode Pembayaran")
            compose.onNodeWithText("Nama Metode").performTextReplacement("QRIS Toko")
            compose.onNodeWithText("Tipe (bank / qris / ewallet)").performTextReplacement("qris")
            compose.onNodeWithText("Detail Akun").performTextReplacement("NMID 123")
            compose.pickFromGallery("QRIS: Galeri", image)
            // Limited to the dialog, because the settings screen behind it also has "Simpan"
            // buttons.
            compose.onNode(hasText("Simpan") and hasAnyAncestor(isDialog())).performClick()
        }
        compose.openSettings()
        // 10 × 1024 × 1024 + 1 = 10,485,761 bytes, all zero.
        addQris(ByteArray(10 * 1024 * 1024 + 1)) // a photo over the server's upload limit
        compose.waitFor { ShadowToast.getTextOfLatestToast() == "Gagal menambah metode pembayaran: Gambar QRIS gagal diunggah." }
        // The failed image upload must stop the method from being created at all.
        assertTrue(methods().isEmpty())
        addQris(pngBytes())
        // The stored method must hold the uploaded image's URL under uploads/qris.
        compose.waitFor { methods().any { it["name"].asString == "QRIS Toko" && it["qr_image_url"].asString.contains("/uploads/qris/") } }
        compose.waitForText("QRIS Toko")
        // Takes the second clickable sibling of the method's name; the test relies on it being the
        // delete action, since the list must then be empty.
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasText("QRIS Toko")))[1].performScrollTo().performClick()
        compose.waitFor { methods().isEmpty() }
    }

    @Test
    fun subscriptionRequestWithProofReachesServerAndOpensGateway() {
        // Sets the gateway type with the admin token before settings open, so the screen loads
        // with a payment gateway configured.
        backend.call("POST", "settings", mapOf("setting_key" to "payment_gateway_type", "setting_value" to "midtrans"), backend.adminToken)
        compose.openSettings()
        // Any text containing "Sisa" must be shown on the subscription section.
        compose.onNodeWithText("Sisa", substring = true).assertExists()
        compose.onNodeWithText("Admin Bantuan: 6281234567890").assertExists()
        compose.scrollClick("Paket Triwulan", substring = true)
        compose.scrollClick("Bank BCA", substring = true)
        compose.pickFromGallery("Bukti Bayar: Galeri")
        compose.scrollClick("Ajukan Langganan")
        val requests = { backend.rows("subscription_requests", owner.user.token!!) }
        compose.waitFor { requests().isNotEmpty() }
        val request = requests().single()
        // The chosen quarterly package and the BCA method are stored by their server ids.
        assertEquals("pkg-quarterly", request["package_id"].asString)
        assertEquals("pm-bank-1", request["payment_method_id"].asString)
        // The exact amount the server records, checked to within 0.001.
        assertEquals(128871.0, request["amount"].asDouble, 0.001)
        // The proof image is uploaded first, and the request keeps its URL under
        // uploads/subscriptions.
        assertTrue(request["payment_proof_url"].asString.contains("/uploads/subscriptions/"))
        val shadow = shadowOf(compose.activity)
        compose.waitFor {
            // Every poll drains the started activities, so any one intent is checked only once;
            // the test passes when one opens the gateway page that ends with this request's id.
            generateSequence { shadow.nextStartedActivity }.any { it.dataString?.endsWith("/pay/subscription/" + request["id"].asString) == true }
        }
        compose.waitForText("Paket: Paket Triwulan")
    }
}

@RunWith(AndroidJUnit4::class)
class StaffSettingsTest {
    private val backend = TestBackend()
    /**
     * Registers the store, creates a staff user tied to it, and logs in as that user, so the app
     * starts signed in as staff rather than as the owner.
     */
    private val staff = SignedIn(backend) {
        registerTenant("Toko Uji", "tokouji")
        call("POST", "users", mapOf("id" to "user-kasir", "username" to "kasir", "password" to "kasir123", "role" to "staff",
            "name" to "Kasir Satu", "tenantId" to "tenant-tokouji"))
        login("kasir", "kasir123")
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(staff).around(compose)

    @Test
    fun staffSignInOpensDashboardAddsStaffAndChangesOwnPassword() {
        compose.openSettings()
        // The signed-in staff member appears in the staff list.
        compose.waitForText("Kasir Satu")
        compose.scrollClick("Tambah Staf")
        compose.onNodeWithText("Nama Staf").performTextReplacement("Kasir Dua")
        compose.onNodeWithText("Username").performTextReplacement("kasir2")
        compose.onNodeWithText("Password").performTextReplacement("rahasia2")
        compose.onNode(hasText("Simpan") and hasAnyAncestor(isDialog())).performClick()
        // The new user must be saved with the staff role and the same store id as the user who
        // added it.
        compose.waitFor {
            backend.rows("users", staff.user.token!!).any { it["username"].asString == "kasir2" && it["role"].asString == "staff" && it["tenant_id"].asString == "tenant-tokouji" }
        }
        // Logging in with the new credentials proves that the password was stored as entered.
        assertTrue(backend.call("POST", "login", mapOf("username" to "kasir2", "password" to "rahasia2")).asJsonObject["success"].asBoolean)
        compose.waitForText("Kasir Dua")
        compose.onNodeWithText("Password Baru").performScrollTo().performTextReplacement("baru123")
        compose.scrollClick("Ubah Password")
        // Login is retried until the new password works, because the change is saved
        // asynchronously.
        compose.waitFor { backend.call("POST", "login", mapOf("username" to "kasir", "password" to "baru123")).asJsonObject["success"]?.asBoolean == true }
    }
}
