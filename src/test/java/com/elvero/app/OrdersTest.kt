/*
 * Tests the owner's order tab: marking orders processed and paid, cancelling and clearing history,
 * chatting with a customer, calling a courier, and the notifications that come from periodic
 * loads. Before launch, the SignedIn rule gives the store an origin location and seeds two pending
 * orders and one unread customer message on o1. o1 carries a payment proof and o2 is a delivery.
 * Periodic loads are triggered by moving the Compose main clock forward. restartApp checks that
 * state survives new view models.
 */
package com.elvero.app

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elvero.app.ui.screens.DASHBOARD_REFRESH_MILLIS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(AndroidJUnit4::class)
class OrdersTest {
    private val backend = TestBackend()
    private val owner = SignedIn(backend) {
        registerTenant("Toko Uji", "tokouji").also { user ->
            call("PUT", "tenants/tenant-tokouji", mapOf("origin_address" to "Jl. Toko 1", "origin_latitude" to "-6.2", "origin_longitude" to "106.8"), user.token)
            postOrder(user.token!!, "o1", "Andi", "2024-01-01 10:00:00", mapOf("payment_proof_url" to "http://bukti/1.jpg"))
            // o2's delivery fee of 15000 is what the courier call is expected to take from the
            // balance.
            postOrder(user.token!!, "o2", "Budi", "2024-01-01 09:00:00", mapOf("delivery_option" to "delivery", "delivery_fee" to 15000.0,
                "delivery_address" to "Jl. Pelanggan 2", "delivery_lat" to -6.3, "delivery_lng" to 106.9))
            call("POST", "order_chats", mapOf("order_id" to "o1", "sender_role" to "customer", "message" to "Halo, pesanan saya?"), user.token)
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(owner).around(compose)

    /**
     * Every order totals 25000, two items at 12500. The extra fields are added last, so they
     * override the defaults of the same key.
     */
    private fun TestBackend.postOrder(token: String, id: String, customer: String, createdAt: String, extra: Map<String, Any> = emptyMap()) =
        call("POST", "orders", mapOf("id" to id, "tenant_id" to "tenant-tokouji", "customer_name" to customer, "total" to 25000.0, "status" to "pending",
            "created_at" to createdAt, "items" to listOf(mapOf("id" to "i-$id", "product_id" to "p1", "qty" to 2, "price" to 12500.0, "name" to "Kopi Susu"))) + extra, token)

    /**
     * include_deleted=true keeps cancelled orders visible, so their is_deleted flag can be
     * checked.
     */
    private fun order(id: String) = backend.rows("orders?include_deleted=true", owner.user.token!!).first { it["id"].asString == id }

    private fun openOrders() {
        compose.waitForText("Toko Uji")
        compose.onNodeWithText("Pesanan").performClick()
        compose.waitForText("Pesanan Aktif")
    }

    /**
     * Waits for the text, then scrolls to and clicks the match at the given index, for screens
     * where a label repeats.
     */
    private fun click(text: String, index: Int = 0) {
        compose.waitForText(text)
        compose.onAllNodes(hasText(text))[index].performScrollTo().performClick()
    }

    private fun nextPeriodicLoad() {
        // Moves the clock one second past the refresh interval, so exactly one periodic load is
        // due.
        compose.mainClock.advanceTimeBy(DASHBOARD_REFRESH_MILLIS + 1000)
    }

    /**
     * Joins each posted notification as "title: text", which is the form the tests look for.
     */
    private fun notificationTexts(): List<String> =
        shadowOf(compose.activity.getSystemService(NotificationManager::class.java)).allNotifications
            .map { "${it.extras.getString(Notification.EXTRA_TITLE)}: ${it.extras.getString(Notification.EXTRA_TEXT)}" }

    /** Waits while letting the main looper run, where the app's coroutines resume. */
    private fun noText(text: String, substring: Boolean = false) = compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isEmpty()

    /** A fresh start of the app on the same device: new view models, the same stored preferences. */
    private fun restartApp() {
        // Clearing the view models first makes the recreated activity build new ones. A plain
        // recreate would keep the old ones and the state they hold.
        compose.runOnUiThread { compose.activity.viewModelStore.clear() }
        compose.activityRule.scenario.recreate()
        openOrders()
    }

    @Test
    fun statusUpdatesReachBackendAndNewOrderNotifies() {
        openOrders()
        compose.waitForText("Andi")
        compose.waitForText("Lihat Bukti (Total: Rp 25.000)")
        // With this check on, starting an activity that nothing resolves fails, so the app shows
        // its error toast. The check is turned off again right after.
        shadowOf(compose.activity.application).checkActivities(true) // no app here can view the proof
        click("Lihat Bukti (Total: Rp 25.000)")
        compose.waitFor { ShadowToast.getTextOfLatestToast() == "Gagal membuka bukti transfer" }
        shadowOf(compose.activity.application).checkActivities(false)
        click("Tandai Diproses")
        // is_processed may be missing from a row, so the safe call treats missing as not yet
        // processed.
        compose.waitFor { order("o1")["is_processed"]?.asBoolean == true }
        click("Tandai Lunas")
        // Once o1 is paid, its proof button must be gone from the screen.
        compose.waitFor { order("o1")["status"].asString == "paid" && noText("Lihat Bukti", substring = true) }

        backend.postOrder(owner.user.token!!, "o3", "Citra", "2024-01-01 11:00:00")
        // o3 only appears after the next periodic load, and its arrival must post the new-order
        // notification.
        nextPeriodicLoad()
        compose.waitForText("Citra")
        compose.waitFor { "Pesanan Baru: Ada pesanan baru masuk!" in notificationTexts() }
    }

    @Test
    fun cancelledOrdersShowInHistoryThenHideAndClear() {
        openOrders()
        // The first "Batalkan" cancels o1, as the wait shows. "Hapus" then removes it from the
        // cancelled history, and the second cancel plus "Bersihkan Semua" empty that history.
        click("Batalkan")
        compose.waitFor { order("o1")["is_deleted"].asBoolean }
        click("Hapus")
        compose.waitFor { noText("Andi") }
        click("Batalkan")
        compose.waitForText("Bersihkan Semua")
        click("Bersihkan Semua")
        compose.waitForText("Belum ada pesanan dibatalkan.")
        // Both orders must stay in the backend as deleted rows, not be removed outright.
        assertEquals(setOf("o1", "o2"), backend.rows("orders?include_deleted=true", owner.user.token!!).filter { it["is_deleted"].asBoolean }.map { it["id"].asString }.toSet())

        // After new view models, both lists must still be empty, so the cleared history was kept
        // outside the view models.
        restartApp()
        compose.waitForText("Belum ada pesanan.")
        compose.waitForText("Belum ada pesanan dibatalkan.")
    }

    @Test
    fun chatSendsMarksReadAndNotifiesNewCustomerMessage() {
        openOrders()
        click("Chat (Pesan Baru)")
        compose.waitForText("Halo, pesanan saya?")
        compose.onNodeWithText("Tulis pesan").performTextInput("Segera kami proses")
        compose.onNodeWithText("Kirim").performClick()
        compose.waitForText("Segera kami proses")
        val sent = backend.rows("order_chats?order_id=o1", owner.user.token!!).last()
        assertEquals("tenant" to "Segera kami proses", sent["sender_role"].asString to sent["message"].asString)
        // The picture is a file in the cache directory, returned as the gallery result for the
        // image attachment.
        val picture = File(compose.activity.cacheDir, "foto.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        compose.onNodeWithText("Gambar: Galeri").performClick()
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        compose.onNodeWithText("Kirim").performClick()
        compose.waitForText("Lihat Gambar")
        // The last chat row must carry an attachment URL under the chat uploads path.
        assertTrue("/uploads/chats/" in backend.rows("order_chats?order_id=o1", owner.user.token!!).last()["attachment_url"].asString)
        compose.onNodeWithText("Tutup").performClick()
        // Closing the chat marks the messages as read, so the label loses "(Pesan Baru)". After
        // the restart it must still be plain "Chat".
        compose.waitFor { noText("Chat (Pesan Baru)") }

        restartApp()
        compose.waitForText("Chat")
        assertTrue(noText("Chat (Pesan Baru)"))

        // A new customer message found by the next periodic load brings back the unread label and
        // posts a notification that names the customer.
        backend.call("POST", "order_chats", mapOf("order_id" to "o1", "sender_role" to "customer", "message" to "Masih lama?"), owner.user.token)
        nextPeriodicLoad()
        compose.waitForText("Chat (Pesan Baru)")
        compose.waitFor { "Pesan Baru: Pesan dari Andi: Masih lama?" in notificationTexts() }
    }

    @Test
    fun courierCallDebitsBalanceAndShowsDriverOrReportsShortBalance() {
        openOrders()
        click("Panggil Kurir")
        // The store has no delivery balance yet, and the first call is expected to fail with this
        // toast.
        compose.waitFor { ShadowToast.getTextOfLatestToast() == "Gagal memanggil kurir: Koneksi gagal." }

        backend.call("POST", "delivery_transactions/tenant-tokouji", mapOf("amount" to 50000.0), backend.adminToken)
        click("Panggil Kurir")
        compose.waitForText("Kurir: Budi Santoso (B 1234 KUR) • 081200000001")
        compose.waitForText("✓ Kurir ditugaskan", substring = true)
        // 50000 credited minus o2's delivery fee of 15000 leaves 35000.
        assertEquals(35000.0, backend.call("GET", "tenants/tenant-tokouji", token = owner.user.token).asJsonObject["data"].asJsonObject["delivery_balance"].asDouble, 0.0)
    }
}
