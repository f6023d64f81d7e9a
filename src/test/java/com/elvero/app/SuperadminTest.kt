/*
 * Tests the superadmin panel against a seeded store: activating, extending and registering stores,
 * managing users, approving subscription and courier top-up requests, seeding and deleting
 * packages, master payment methods, platform settings, the report, and a failed reload. seedShop
 * creates an inactive store with pending and approved requests and two paid orders, then signs in
 * as superadmin. The helpers open a tab, click or type into labelled fields, and read backend rows
 * with the admin token. A tall screen qualifier keeps every row composed, so plain text lookups
 * find them without scrolling.
 */
package com.elvero.app

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elvero.app.data.models.UserData
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * Store id that the seeded requests and orders are attached to and that shop() looks up.
 */
private const val SHOP = "tenant-tokosatu"

/** A tall screen, so every row of a section is laid out at once. */
@Config(qualifiers = "h1600dp")
@RunWith(AndroidJUnit4::class)
class SuperadminTest {
    private val backend = TestBackend()
    /**
     * Seeding runs inside the backend rule, before the activity starts, and the login it returns
     * becomes the signed-in user.
     */
    private val admin = SignedIn(backend) { seedShop() }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(admin).around(compose)

    /** An inactive store with requests, top-ups and orders of its own; returns the superadmin's login. */
    private fun TestBackend.seedShop(): UserData {
        // Only the new owner's token is kept, and every seeded row is posted with it.
        val owner = registerTenant("Toko Satu", "tokosatu", status = "inactive").token
        // Every seeded row is tied to SHOP through tenant_id, with the given fields added to the
        // body.
        fun post(path: String, vararg fields: Pair<String, Any>) = call("POST", path, mapOf("tenant_id" to SHOP, *fields), owner)
        // The quarterly and yearly requests stay pending; only the monthly one, 49,000, starts
        // approved.
        post("subscription_requests", "package_id" to "pkg-quarterly", "amount" to 129000)
        post("subscription_requests", "package_id" to "pkg-yearly", "amount" to 449000)
        post("subscription_requests", "package_id" to "pkg-monthly", "amount" to 49000, "status" to "approved")
        // Pending top-up with a proof URL; the 20,000 one below starts approved.
        post("delivery_topup_requests", "amount" to 50000, "payment_proof_url" to "https://bukti.example/transfer.jpg")
        post("delivery_topup_requests", "amount" to 20000, "status" to "approved")
        // Two paid orders, 25,000 + 15,000 = 40,000, the total the report expects.
        post("orders", "customer_name" to "Budi", "total" to 25000, "status" to "paid")
        post("orders", "customer_name" to "Sari", "total" to 15000, "status" to "paid")
        return login("superadmin", "admin123")
    }

    /**
     * Read lazily, on first use, after the rules have set up the backend.
     */
    private val adminToken by lazy { backend.adminToken }
    private fun rows(path: String) = backend.rows(path, adminToken)
    /**
     * Fetches the store row anew on each call, so checks see the server's latest state.
     */
    private fun shop(): JsonObject = rows("tenants").first { it["id"].asString == SHOP }
    private fun open(tab: String) = compose.onNodeWithText(tab).performScrollTo().performClick()
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Matches only editable fields carrying the label, so buttons or plain text with the same
     * words are not hit.
     */
    private fun type(label: String, text: String) = compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
    /** Lets the app's main thread run between checks, so its requests go on. */
    @Test
    fun tenantsAreActivatedExtendedSwitchedAndRegisteredDirectly() {
        // The seeded store is inactive, so its row offers "Aktifkan", and the button's text flips
        // after each change.
        compose.waitForText("Toko Satu")
        click("Aktifkan")
        compose.waitForText("Nonaktifkan")
        assertEquals("active", shop()["status"].asString)
        click("Nonaktifkan")
        compose.waitForText("Aktifkan")
        assertEquals("inactive", shop()["status"].asString)

        // The only toggleable node on this screen switches the store's payment gateway use.
        compose.onNode(isToggleable()).performClick()
        compose.waitFor { shop()["use_payment_gateway"]?.asBoolean == true }

        click("Perpanjang")
        type("Jumlah Hari", "10")
        click("Simpan")
        // The expected end date is ten days after 2099-01-01 00:00:00.
        compose.waitForText("Masa Aktif: 2099-01-11 00:00:00")

        click("Daftarkan Toko")
        type("Nama Toko", "Toko Dua")
        type("Nama Pemilik", "Bu Dua")
        type("Username", "tokodua")
        type("Password", "rahasia2")
        click("Simpan")
        compose.waitForText("Toko Dua")
        val registered = rows("tenants").first { it["name"].asString == "Toko Dua" }
        // A store registered directly by the superadmin is active at once, unlike the inactive
        // seeded one.
        assertEquals("active", registered["status"].asString)
        val ownerLogin = backend.login("tokodua", "rahasia2")
        // The new owner's login is bound to the new store and carries the tenant role.
        assertEquals(registered["id"].asString, ownerLogin.tenantId)
        assertEquals("tenant", ownerLogin.role)
    }

    @Test
    fun usersAreAddedEditedAndDeleted() {
        open("User")
        // Waits for the seeded store owner's row, which shows that the user list has loaded.
        compose.waitForText("Username: tokosatu • Role: tenant")
        click("Tambah User")
        type("Username", "kasir1")
        type("Password", "rahasia")
        type("Nama", "Kasir Satu")
        type("ID Toko (opsional)", SHOP)
        click("Simpan")
        compose.waitForText("Kasir Satu")
        val added = rows("users").first { it["username"].asString == "kasir1" }
        // A user given a store id is created with the staff role and that store.
        assertEquals("staff" to SHOP, added["role"].asString to added["tenant_id"].asString)

        // The test expects the new user to be the third row with an edit button.
        compose.onAllNodesWithContentDescription("Edit User")[2].performClick()
        type("Nama", "Kasir Dua")
        type("Password Baru (opsional)", "baru123")
        click("Simpan")
        compose.waitForText("Kasir Dua")
        // Logging in with the changed password returns the edited name.
        assertEquals("Kasir Dua", backend.login("kasir1", "baru123").name)

        compose.onAllNodesWithContentDescription("Hapus User")[2].performClick()
        compose.waitFor { compose.onAllNodesWithText("Kasir Dua").fetchSemanticsNodes().isEmpty() }
        // Deletion removes the row from the server, not only from the list.
        assertNull(rows("users").find { it["username"].asString == "kasir1" })
    }

    @Test
    fun approvedRequestExtendsAndActivatesTheShopAndRejectedOneStaysRejected() {
        open("Langganan")
        compose.waitForText("Paket: Paket Triwulan")
        // The first approve button belongs to the quarterly request, the first pending row shown.
        compose.onAllNodesWithText("Setujui")[0].performClick()
        compose.waitFor { compose.onAllNodesWithText("Setujui").fetchSemanticsNodes().size == 1 }
        assertEquals("active", shop()["status"].asString)
        // 2099-04-01 is 90 days (31 + 28 + 31) after 2099-01-01, and approval also activates the
        // store.
        assertEquals("2099-04-01 00:00:00", shop()["subscription_ends_at"].asString)

        // After the approval, only the yearly request is still pending, so this single reject
        // applies to it.
        click("Tolak")
        compose.waitFor { compose.onAllNodesWithText("Tolak").fetchSemanticsNodes().isEmpty() }
        val status = rows("subscription_requests").associate { it["package_id"].asString to it["status"].asString }
        // The monthly request, approved when seeded, keeps its status.
        assertEquals(mapOf("pkg-quarterly" to "approved", "pkg-yearly" to "rejected", "pkg-monthly" to "approved"), status)
    }

    @Test
    fun approvedTopupCreditsTheBalanceOnceAndManualTopupAddsMore() {
        open("Topup Kurir")
        compose.waitForText("Nominal: Rp 50.000")
        compose.onAllNodesWithText("Lihat Bukti")[0].performClick()
        // The proof opens as an activity whose data is the proof URL.
        assertEquals("https://bukti.example/transfer.jpg", shadowOf(compose.activity).nextStartedActivity.dataString)
        // With activity checks on, starting an activity that nothing resolves fails, so the second
        // tap must take the app's error path.
        shadowOf(compose.activity.application).checkActivities(true) // no app here can view the proof
        compose.onAllNodesWithText("Lihat Bukti")[0].performClick()
        assertEquals("Gagal membuka bukti transfer", ShadowToast.getTextOfLatestToast())
        // Turned off again so later clicks start activities as usual.
        shadowOf(compose.activity.application).checkActivities(false)

        click("Setujui")
        // Two approved rows: the seeded 20,000 one and the one just approved.
        compose.waitFor { compose.onAllNodesWithText("APPROVED").fetchSemanticsNodes().size == 2 }
        // The balance is 50,000, not 70,000, so the seeded approved 20,000 was never credited and
        // only the approval action adds money.
        assertEquals(50000.0, shop()["delivery_balance"].asDouble, 0.0)
        // The approval writes exactly one transaction.
        assertEquals(1, rows("delivery_transactions/$SHOP").size)

        click("Topup")
        type("Nominal", "25000")
        click("Simpan")
        // 50,000 from the approval plus the manual 25,000 gives 75,000.
        compose.waitForText("Saldo Kurir: Rp 75.000")
        // Two transactions, listed in the order they were made.
        assertEquals(listOf(50000.0, 25000.0), rows("delivery_transactions/$SHOP").map { it["amount"].asDouble })
    }

    @Test
    fun defaultPackagesAreSeededAndAPackageIsDeleted() {
        open("Paket")
        compose.waitForText("Paket Bulanan")
        click("Buat Paket Default")
        // Waits until the server holds six packages in total after the defaults are created.
        compose.waitFor { rows("subscription_packages").size == 6 }
        compose.onAllNodesWithContentDescription("Hapus Paket")[0].performClick()
        compose.waitFor { compose.onAllNodesWithText("Paket Bulanan").fetchSemanticsNodes().isEmpty() }
        val deleted = rows("subscription_packages").filter { it["is_deleted"].asBoolean }.map { it["id"].asString }
        // Deletion only sets the is_deleted flag: the row stays and only pkg-monthly carries the
        // flag.
        assertEquals(listOf("pkg-monthly"), deleted)
        // One default package is the yearly POS package with 360 days.
        assertTrue(rows("subscription_packages").any { it["name"].asString == "Paket Tahunan POS" && it["duration_days"].asInt == 360 })
    }

    @Test
    fun masterPaymentMethodIsAddedAndDeleted() {
        open("Metode Bayar")
        compose.waitForText("Bank BCA")
        click("Tambah Metode")
        type("Nama Metode", "OVO")
        type("Tipe", "ewallet")
        type("Detail Akun", "081234")
        click("Simpan")
        compose.waitForText("Detail Akun: 081234")
        val added = rows("payment_methods").first { it["name"].asString == "OVO" }
        assertEquals("ewallet", added["type"].asString)

        // The last clickable node inside a lazy list is taken as the delete action of the newest
        // row, OVO.
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasScrollToIndexAction())).onLast().performClick()
        compose.waitFor { compose.onAllNodesWithText("OVO").fetchSemanticsNodes().isEmpty() }
        // Only the seeded Bank BCA remains on the server.
        assertEquals(listOf("Bank BCA"), rows("payment_methods").map { it["name"].asString })
    }

    /**
     * Turns the settings rows into a key-to-value map; if a key appears twice, the later row wins.
     */
    private fun settings() = rows("settings").associate { it["setting_key"].asString to it["setting_value"].asString }

    @Test
    fun platformSettingsAreSavedAndConnectionIsTested() {
        open("Pengaturan")
        // The current WhatsApp number appearing shows that the saved settings have loaded into the
        // form.
        compose.waitForText("6281234567890")
        type("Durasi Trial (hari)", "21")
        type("Biteship API Key", "bs-key")
        type("Biteship Webhook Secret", "wh-rahasia")
        type("Biteship Markup (Rp)", "2500")
        type("Nomor WhatsApp Admin", "628111222333")
        compose.onNodeWithText("Tipe Payment Gateway").performClick()
        // "midtrans" is picked from the dropdown the previous click opened.
        click("midtrans")
        type("API Key Payment Gateway", "gw-key")
        compose.onNodeWithText("Simpan Pengaturan").performScrollTo().performClick()
        // The API key is the last field filled, so its row appearing is used as the sign that
        // saving finished.
        compose.waitFor { rows("settings").any { it["setting_key"].asString == "payment_gateway_api_key" } }
        val saved = settings()
        // An exact map, so the save must create no settings keys beyond these seven.
        assertEquals(
            mapOf("trial_duration_days" to "21", "biteship_api_key" to "bs-key", "biteship_webhook_secret" to "wh-rahasia", "biteship_markup" to "2500",
                "whatsapp_number" to "628111222333", "payment_gateway_type" to "midtrans", "payment_gateway_api_key" to "gw-key"),
            saved
        )

        compose.onNodeWithText("Tes Koneksi").performScrollTo().performClick()
        compose.waitForText("Koneksi Berhasil", substring = true)

        // Opened afresh, the form shows what the server holds, so saving the trial days alone keeps the gateway.
        compose.activityRule.scenario.recreate()
        open("Pengaturan")
        compose.waitForText("gw-key")
        compose.onNodeWithText("midtrans").assertExists()
        type("Durasi Trial (hari)", "30")
        compose.onNodeWithText("Simpan Pengaturan").performScrollTo().performClick()
        // Also waits for the saving label to disappear, so the later reads do not race the save.
        compose.waitFor { settings()["trial_duration_days"] == "30" && compose.onAllNodesWithText("Menyimpan...").fetchSemanticsNodes().isEmpty() }
        // The gateway type and key from the first save are still stored after saving only the
        // trial days.
        assertEquals(listOf("midtrans", "gw-key"), listOf(settings()["payment_gateway_type"], settings()["payment_gateway_api_key"]))
    }

    @Test
    fun reportTotalsOrdersAndApprovedPayments() {
        open("Laporan")
        // 25,000 + 15,000 from the two seeded paid orders.
        compose.waitForText("Total Pesanan: Rp 40.000")
        // 69,000 is the approved monthly request (49,000) plus the approved top-up (20,000); the
        // pending 129,000, 449,000 and 50,000 are left out.
        compose.onNodeWithText("Total Pembayaran: Rp 69.000").assertExists()
        compose.onNodeWithText("Pesanan Semua Toko (2)").assertExists()
    }

    @Test
    fun failedReloadShowsTheErrorAndKeepsTheLists() {
        compose.waitForText("Toko Satu")
        // The server is stopped after the first load has shown the store.
        backend.stub.stop()
        compose.activityRule.scenario.recreate()
        compose.waitForText("Gagal memuat data dari server", substring = true)
        // The store loaded before the failure is still listed beside the error.
        compose.onNodeWithText("Toko Satu").assertExists()
    }
}
