/*
 * Tests the store owner's customer, kasbon and finance tabs. The SignedIn rule registers and signs
 * in the owner before MainActivity launches, so every test starts at the owner dashboard. Test
 * bodies add orders and other rows through the backend after launch but before opening the tab
 * that shows them. Each check then compares the screen and the rows the backend holds after the
 * app's writes: customer edits and deletion, kasbon payment, and a courier top-up request.
 */
package com.elvero.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elvero.app.ui.screens.formatRupiah
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URLDecoder

@RunWith(AndroidJUnit4::class)
class CustomersKasbonFinanceTest {
    private val backend = TestBackend()
    /**
     * Registers the store and its owner. Its user supplies the tenant id and token for every
     * backend call below.
     */
    private val owner = SignedIn(backend) { registerTenant("Toko Uji", "tokouji") }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(owner).around(compose)

    private val token get() = owner.user.token!!

    /**
     * Posts a dine-in order for the owner's store. The phone may be null and items default to
     * none. The edit test relies on this order giving the store its single customer row.
     */
    private fun order(customer: String, phone: String?, total: Double, status: String, createdAt: String, items: List<Map<String, Any>> = emptyList()) =
        backend.call("POST", "orders", mapOf("tenant_id" to owner.user.tenantId, "customer_name" to customer, "customer_phone" to phone,
            "total" to total, "status" to status, "type" to "dine_in", "items" to items, "created_at" to createdAt), token)

    /**
     * Waits for the dashboard, then scrolls the tab into view before clicking it.
     */
    private fun openTab(title: String) {
        compose.waitForText("Toko Uji")
        compose.onNodeWithText(title).performScrollTo().performClick()
    }

    @Test
    fun customerIsEditedAndDeleted() {
        order("Budi", "0811", 20000.0, "paid", "2025-01-01 10:00:00")
        openTab("Pelanggan")
        compose.waitForText("Budi")
        // The one customer has the only "Edit" button on the screen.
        compose.onNodeWithText("Edit").performClick()
        compose.onNodeWithText("Nama").performTextReplacement("Budi Santoso")
        compose.onNodeWithText("No. WhatsApp").performTextReplacement("0812")
        compose.onNodeWithText("Alamat").performTextReplacement("Jl. Mawar 1")
        compose.onNodeWithText("Limit Kasbon").performTextReplacement("500000")
        compose.onNodeWithText("Simpan").performClick()
        compose.waitForText("Budi Santoso")
        // single() also asserts that editing updated the row in place and did not add a second
        // customer.
        val customer = backend.rows("customers", token).single()
        assertEquals(listOf("Budi Santoso", "0812", "Jl. Mawar 1", 500000.0),
            listOf(customer["name"].asString, customer["phone"].asString, customer["address"].asString, customer["kasbon_limit"].asDouble))
        compose.onNodeWithText("Hapus").performClick()
        compose.waitForText("Belum ada pelanggan")
        assertTrue(backend.rows("customers", token).isEmpty())
    }

    @Test
    fun kasbonGroupIsPaidAndRemindedByWhatsApp() {
        // Budi's two orders, 20000 + 15000, should form a single group of 35000. Ani's 5000 has no
        // phone.
        order("Ani", null, 5000.0, "kasbon", "2025-01-01 10:00:00")
        order("Budi", "0812-3456", 20000.0, "kasbon", "2025-01-02 10:00:00")
        order("Budi", "0812-3456", 15000.0, "kasbon", "2025-01-02 09:00:00")
        openTab("Kasbon")
        compose.waitForText(formatRupiah(35000.0))
        // Budi's group is expected first. Its phone "0812-3456" should become 628123456 in the
        // link: the non-digits are dropped and the leading 0 is replaced by 62.
        compose.onAllNodesWithText("Ingatkan via WhatsApp")[0].performClick()
        val message = URLDecoder.decode(shadowOf(compose.activity).nextStartedActivity.dataString, "UTF-8")
        assertTrue(message, message.startsWith("https://api.whatsapp.com/send?phone=628123456&text=Halo Budi") && "Rp 35.000" in message)
        // Ani's group has no phone, so the reminder shows a toast instead of opening WhatsApp.
        compose.onAllNodesWithText("Ingatkan via WhatsApp")[1].performScrollTo().performClick()
        assertEquals("Nomor WA pelanggan tidak ditemukan", ShadowToast.getTextOfLatestToast())
        compose.onAllNodesWithText("Lunasi")[0].performScrollTo().performClick()
        // Paying Budi's group removes its button; one "Lunasi" remains, for Ani.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Lunasi").fetchSemanticsNodes().size == 1 }
        val statuses = backend.rows("orders", token).map { it["customer_name"].asString to it["status"].asString }
        // Sorted by name so the order the backend lists rows in does not matter. Both of Budi's
        // orders are paid and Ani's is still kasbon.
        assertEquals(listOf("Ani" to "kasbon", "Budi" to "paid", "Budi" to "paid"), statuses.sortedBy { it.first })
    }

    @Test
    fun financeShowsProfitAndSendsCourierTopupToGateway() {
        // Price 10000 and capital price 7000. Two units in the order below give a profit of 2 ×
        // 3000 = 6000.
        val product = backend.call("POST", "products", mapOf("tenant_id" to owner.user.tenantId, "name" to "Kopi", "price" to 10000, "capital_price" to 7000), token)
        val productId = product.asJsonObject["data"].asJsonObject["id"].asString
        order("Budi", null, 20000.0, "paid", "2025-01-01 10:00:00", listOf(mapOf("id" to "i1", "product_id" to productId, "qty" to 2, "price" to 10000)))
        // The admin credits 25000 of delivery balance. It must show both as the balance and as a
        // "+" transaction line.
        backend.call("POST", "delivery_transactions/${owner.user.tenantId}", mapOf("amount" to 25000, "description" to "Topup saldo kurir"), backend.adminToken)
        backend.call("POST", "settings", mapOf("setting_key" to "payment_gateway_type", "setting_value" to "midtrans"), backend.adminToken)
        openTab("Keuangan")
        // The expected text is built with the same grouping pattern, under the default locale.
        compose.waitForText("Laba: Rp" + String.format("%,.0f", 6000.0))
        compose.onNodeWithText(formatRupiah(25000.0)).assertExists()
        compose.onNodeWithText("+ Rp" + String.format("%,.0f", 25000.0)).assertExists()

        // Fills a 50000 top-up, picks the bank method and supplies a proof image the same way as
        // the gallery picker does.
        compose.onNodeWithText("Nominal Top-Up").performScrollTo().performTextReplacement("50000")
        compose.onNodeWithText("Bank BCA", substring = true).performScrollTo().performClick()
        compose.onNodeWithText("Bukti Transfer: Galeri").performScrollTo().performClick()
        val proof = File.createTempFile("bukti", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(proof)))
        compose.waitForText("Bukti transfer dipilih")
        compose.onNodeWithText("Kirim Permintaan Top-Up").performScrollTo().performClick()
        // After sending, the request appears with its PENDING status. The backend row must hold
        // the amount, the method and an uploaded proof, and the app must open the gateway page for
        // that request's id.
        compose.waitForText("PENDING")
        val request = backend.rows("delivery_topup_requests", token).single()
        assertEquals(50000.0, request["amount"].asDouble, 0.0)
        assertEquals("pm-bank-1", request["payment_method_id"].asString)
        assertTrue(request["payment_proof_url"].asString.contains("/uploads/"))
        val opened = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertTrue(opened.dataString!!.endsWith("/pay/topup/" + request["id"].asString))
    }
}
