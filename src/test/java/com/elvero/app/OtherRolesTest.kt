/*
 * Tests the app as a kasir user. The SignedIn rule registers an owner's store, adds a cashier
 * account under it, seeds one product and one paid order, and then logs in as the cashier. The
 * Compose rule launches nothing, so each test starts the app itself with launchApp. The tests then
 * walk the cashier's bottom bar, edit settings, log out, and add a product whose photo comes from
 * the in-app camera.
 */
package com.elvero.app

import android.Manifest
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elvero.app.data.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class OtherRolesTest {
    private val backend = TestBackend()
    private val cashier = SignedIn(backend) {
        val owner = registerTenant("Toko Uji", "tokouji")
        // The user is created with the admin token and the owner's tenant id, so the cashier
        // belongs to that store.
        call("POST", "users", mapOf("id" to "user-kasir", "username" to "kasir1", "password" to "rahasia", "role" to "kasir",
            "name" to "Kasir Satu", "tenantId" to owner.tenantId, "deviceId" to "test"), adminToken)
        call("POST", "products", mapOf("tenant_id" to owner.tenantId, "name" to "Kopi Susu", "price" to 15000), owner.token)
        call("POST", "orders", mapOf("id" to "order-1", "tenant_id" to owner.tenantId, "customer_name" to "Budi", "customer_phone" to "0812",
            "total" to 15000, "status" to "paid", "items" to emptyList<Any>()), owner.token)
        // The block's result is the cashier's login, which cashier.user exposes to the tests.
        login("kasir1", "rahasia")
    }
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(cashier).around(compose)

    @Test
    fun cashierRoleUsesEachTabOfTheBottomBar() {
        val app = launchApp()
        compose.waitForText("Pendapatan Hari Ini")
        compose.onNodeWithText("Pesanan").performClick()
        compose.waitForText("Budi", substring = true)
        compose.onNodeWithText("Produk").performClick()
        compose.waitForText("Kopi Susu")
        compose.onNodeWithText("Pelanggan").performClick()
        compose.waitForText("Telepon: 0812")
        compose.onNodeWithText("Pengaturan").performClick()
        compose.onNodeWithContentDescription("Hapus Diskon").performClick()
        compose.onNodeWithText("Kategori Baru").performTextInput("Snack")
        compose.clickOn("Tambah Kategori")
        // The new category must be stored after the three existing ones.
        assertEquals(listOf("Makanan", "Minuman", "Lainnya", "Snack"), SessionManager(app.activity).getCustomCategories())
        compose.clickOn("Keluar")
        assertNull(SessionManager(app.activity).getUser())
        // Logging out clears the stored user and starts MainActivity again.
        assertEquals(MainActivity::class.java.name, shadowOf(app.activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun productPhotoFromTheInAppCameraIsUploaded() {
        // Camera permission is granted before launch, so the in-app camera opens without asking
        // for it.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.CAMERA)
        launchApp()
        compose.waitForText("Pendapatan Hari Ini")
        compose.onNodeWithText("Produk").performClick()
        compose.clickOn("Tambah Produk")
        compose.onNodeWithText("Nama Produk").performTextInput("Teh Tarik")
        compose.onNodeWithText("Harga Jual").performTextInput("12000")
        compose.clickOn("Foto Produk: Kamera")
        compose.onNodeWithContentDescription("Ambil Foto").performClick()
        compose.waitForText("Foto: camera_", substring = true)
        compose.clickOn("Simpan")
        compose.waitFor {
            backend.rows("products", cashier.user.token!!).any { it["name"].asString == "Teh Tarik" && it["image_url"].asString.contains("/uploads/products/") }
        }
        // Two products: the seeded "Kopi Susu" and the new one with its uploaded photo.
        assertTrue(backend.rows("products", cashier.user.token!!).size == 2)
    }
}
