/*
 * Drives the store owner's sales flows end to end through MainActivity under Robolectric: the
 * dashboard's daily figures, adding a category and a product with a photo, placing cashier orders
 * online and offline, and printing a receipt over Bluetooth. Each test seeds data through
 * backend.call, works the Compose UI, then checks rows read back from the backend or text on
 * screen. Time moves only through the compose rule's main clock, so refresh() is what triggers the
 * dashboard's periodic reload. Stopping backend.stub is how every test here puts the app offline.
 */
package com.elvero.app

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elvero.app.ui.screens.DASHBOARD_REFRESH_MILLIS
import com.google.gson.JsonObject
import java.io.File
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class SalesTest {
    /**
     * Outermost rule, so the backend is up before sign-in and the activity start, and is torn down
     * last.
     */
    private val backend = TestBackend()
    /**
     * Registers the store inside the backend rule and signs in as its owner before the activity
     * launches; its user's token authorises every seeding and checking call.
     */
    private val owner = SignedIn(backend) { registerTenant("Toko Uji", "tokouji") }
    /**
     * Innermost in the chain, so MainActivity starts only after the backend and the signed-in
     * owner exist.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(owner).around(compose)

    /**
     * Throws at once if sign-in produced no token, rather than sending unauthenticated requests.
     */
    private val token get() = owner.user.token!!

    /**
     * Returns the new product's id from the response's data object; a null stock is still sent as
     * a key in the body.
     */
    private fun addProduct(name: String, price: Double, stock: Int? = null): String =
        backend.call("POST", "products", mapOf("name" to name, "price" to price, "stock" to stock), token).asJsonObject["data"].asJsonObject["id"].asString

    /**
     * Posts a one-item order for customer Sari whose total is qty × price, so 3 × 12,500 gives a
     * 37,500 total.
     */
    private fun addOrder(productId: String, name: String, qty: Int, price: Double, status: String) =
        backend.call("POST", "orders", mapOf("customer_name" to "Sari", "total" to qty * price, "status" to status,
            "items" to listOf(mapOf("product_id" to productId, "name" to name, "qty" to qty, "price" to price))), token)

    private fun orders(): List<JsonObject> = backend.rows("orders", token)

    /**
     * Advances the paused main clock one second past the refresh period, so a pending dashboard
     * reload is certain to fire.
     */
    private fun refresh() = compose.mainClock.advanceTimeBy(DASHBOARD_REFRESH_MILLIS + 1000)

    /** Waits while letting the main looper run, where the app's coroutines resume after network calls. */
    private fun waitForToast(text: String) = compose.waitFor { ShadowToast.getTextOfLatestToast() == text }

    /**
     * The single "Tambah" lookup needs exactly one matching button, so callers create only one
     * product before using this.
     */
    private fun openCashierAndAddToCart(product: String, times: Int) {
        compose.waitForText("Toko Uji")
        compose.onNodeWithText("Kasir").performScrollTo().performClick()
        compose.waitForText(product)
        repeat(times) { compose.onNodeWithContentDescription("Tambah").performClick() }
    }

    /**
     * A lazy list composes only the rows near the viewport, so the list is scrolled until the text
     * exists before it is clicked; this assumes exactly one scrollable list on screen.
     */
    private fun clickInList(text: String) {
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performClick()
    }

    @Test
    fun overviewShowsTodaysFiguresOnRefreshAndTheCachedDashboardOffline() {
        // Three products, but orders are placed for only two of them below.
        val kopi = addProduct("Kopi Susu", 12500.0)
        val teh = addProduct("Teh Manis", 8000.0)
        addProduct("Roti Bakar", 15000.0)
        // The dashboard must already be showing before the orders exist, so the figures below can
        // appear only through the refresh.
        compose.waitForText("Pendapatan Hari Ini")
        addOrder(kopi, "Kopi Susu", 3, 12500.0, "paid")
        addOrder(teh, "Teh Manis", 2, 8000.0, "kasbon")
        refresh()
        // 37,500 is the paid order alone (3 × 12,500); the kasbon order's 16,000 (2 × 8,000) is
        // checked separately next.
        compose.waitForText("Rp 37.500")
        listOf("Rp 16.000", "2", "3", "3 terjual", "2 terjual").forEach { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(it)) }

        // With the server gone, the next refresh fails, which must switch the dashboard to offline
        // mode rather than clear it.
        backend.stub.stop()
        refresh()
        compose.waitForText("Mode Offline")
        waitForToast("Berada dalam Mode Offline. Fitur Kasir tetap berfungsi.")
        // Still present after the failed reload, so the last loaded dashboard keeps being shown.
        compose.onNodeWithText("3 terjual").assertExists()
    }

    @Test
    fun addCategoryThenProductWithGalleryImageInIt() {
        compose.waitForText("Toko Uji")
        compose.onNodeWithText("Produk").performClick()
        compose.onNodeWithText("Nama Kategori Baru").performTextInput("Minuman")
        compose.onNodeWithText("Tambah Kategori").performClick()
        compose.waitForText("Minuman")
        // single() also checks that adding the category created exactly one row.
        val category = backend.rows("product_categories", token).single()
        assertEquals("Minuman", category["name"].asString)

        compose.onNodeWithText("Tambah Produk").performClick()
        compose.onNodeWithText("Nama Produk").performTextInput("Es Jeruk")
        compose.onNodeWithText("Harga Jual").performTextInput("7000")
        compose.onNodeWithText("Stok").performTextInput("20")
        compose.onNodeWithText("Pilih Kategori").performScrollTo().performClick()
        compose.onNode(hasText("Minuman") and hasClickAction()).performClick()
        compose.onNodeWithText("Foto Produk: Galeri").performScrollTo().performClick()
        // The file content only has to exist for the picker result; its three bytes are not an
        // image.
        val picture = File(compose.activity.cacheDir, "es.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // Drains the activities started for a result until the content picker appears; if none is
        // a GET_CONTENT request, first() throws.
        val request = generateSequence { shadowOf(compose.activity).nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_GET_CONTENT }
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        // The "Foto: " label shows that the app accepted the picked file before saving.
        compose.waitForText("Foto: ", substring = true)
        compose.onNodeWithText("Simpan").performClick()

        compose.waitFor { backend.rows("products", token).isNotEmpty() }
        val product = backend.rows("products", token).single()
        assertEquals("Es Jeruk", product["name"].asString)
        assertEquals(7000.0, product["price"].asDouble, 0.0)
        assertEquals(category["id"].asString, product["category_id"].asString)
        // The image is uploaded to the server, and the product keeps the URL under its
        // uploads/products path.
        assertTrue(product["image_url"].asString.startsWith("http://127.0.0.1:${backend.stub.port}/uploads/products/"))
        compose.waitForText("Stok: 20")
    }

    @Test
    fun cashierOrderReachesBackendAndAnOfflineOrderIsQueuedThenSent() {
        // Stock 10 covers the three units ordered across this test.
        val kopi = addProduct("Kopi Susu", 12500.0, stock = 10)
        openCashierAndAddToCart("Kopi Susu", 2)
        clickInList("Nama Pelanggan")
        compose.onNodeWithText("Nama Pelanggan").performTextInput("Budi")
        clickInList("Buat Pesanan")
        compose.waitFor { orders().size == 1 }
        val order = orders().single()
        assertEquals("Budi", order["customer_name"].asString)
        assertEquals("paid", order["status"].asString)
        // Two taps of "Tambah" on a 12,500 product give 2 × 12,500 = 25,000.
        assertEquals(25000.0, order["total"].asDouble, 0.0)
        val item = order["items"].asJsonArray.single().asJsonObject
        assertEquals(kopi, item["product_id"].asString)
        assertEquals(2, item["qty"].asInt)

        // The port is read before stopping, so the server can be started again at the same
        // address.
        val port = backend.stub.port
        backend.stub.stop()
        refresh()
        compose.waitForText("Mode Offline")
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Kopi Susu"))
        compose.onNodeWithContentDescription("Tambah").performClick()
        clickInList("Buat Pesanan")
        // With the server down, the order is kept on the device instead of failing.
        waitForToast("Tersimpan offline. Akan disinkronkan saat online.")

        backend.stub.start(port)
        // Back online, the refresh makes the app send the queued order, so the backend ends with
        // two orders.
        refresh()
        compose.waitFor { orders().size == 2 }
        // The queued order held one unit, so its total is 12,500.
        assertEquals(12500.0, orders().last()["total"].asDouble, 0.0)
    }

    @Test
    fun createdOrderReceiptIsPrintedToTheSavedBluetoothPrinter() {
        val address = "00:11:22:33:44:55"
        addProduct("Kopi Susu", 12500.0)
        compose.waitForText("Toko Uji")
        compose.onNodeWithText("Pengaturan").performScrollTo().performClick()
        compose.onNode(hasText("Alamat Bluetooth Printer") and hasSetTextAction()).performScrollTo().performTextInput(address)
        compose.onNode(hasText("Simpan") and hasAnySibling(hasText("Printer Struk"))).performScrollTo().performClick()
        // Granted only after the printer address is saved, right before the receipt is printed.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        openCashierAndAddToCart("Kopi Susu", 1)
        clickInList("Buat Pesanan")
        waitForToast("Pesanan berhasil dibuat!")
        clickInList("Cetak Struk")
        waitForToast("Struk berhasil dicetak.")

        val adapter = (compose.activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // Opens a socket for the same address and service UUID as the printer connection; the test
        // expects the app's written bytes to be readable from this socket's output sink.
        val socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        val sink = shadowOf(socket).outputStreamSink
        val printed = ByteArray(sink.available()).also { sink.read(it) }
        // The first two bytes written must be exactly these two values, ahead of any receipt text.
        assertEquals(listOf<Byte>(0x1B, 0x40), printed.take(2))
        // The whole output is decoded as UTF-8, including the leading bytes, and only substrings
        // are checked.
        val text = String(printed, Charsets.UTF_8)
        listOf("Toko Uji", "Kopi Susu", "Total: Rp 12.500", "Pembayaran: Tunai").forEach { assertTrue(text, text.contains(it)) }
    }
}
