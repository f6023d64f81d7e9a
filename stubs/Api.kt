// Stands in for the POS app's REST backend. Written only from the app's callers (ApiService,
// the data models and the view models that read the answers); it is not the maker's backend.
// This file holds the in-memory data and the answers of every /index.php/api/ path.
package com.elvero.stub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.security.SecureRandom
import java.util.UUID

/** Paths and the operations each allows: G list, g get one, P create, p post to one, U update, D delete. */
private val ROUTES = mapOf(
    "settings" to "GP", "payment_methods" to "GPUD", "supports" to "G", "subscription_packages" to "GPUD",
    "tenants" to "PGgU", "users" to "PGUD", "login" to "P", "product_categories" to "GPUD", "products" to "GPUD",
    "orders" to "GPUD", "customers" to "GUD", "order_chats" to "GP", "subscription_requests" to "GPU",
    "tenant_payment_methods" to "GPUD", "upload_image" to "P", "biteship_create_order" to "P",
    "delivery_transactions" to "gp", "delivery_topup_requests" to "GPU",
)
/** Called by the app without an Authorization header. */
private val PUBLIC = setOf(
    "G settings", "G payment_methods", "G supports", "G subscription_packages",
    "P tenants", "P users", "P login", "P upload_image",
)
/** Operations only a superadmin token may do. */
private val ADMIN = mapOf(
    "settings" to "P", "payment_methods" to "PUD", "subscription_packages" to "PUD", "tenants" to "G",
    "delivery_transactions" to "p", "subscription_requests" to "U", "delivery_topup_requests" to "U",
)
/** Rows carrying tenant_id: lists filter by it, and a tenant's token reaches only its own rows. */
private val SCOPED = setOf(
    "users", "products", "product_categories", "orders", "customers", "tenant_payment_methods",
    "subscription_requests", "delivery_topup_requests",
)
/** DELETE marks these is_deleted instead of removing them. */
private val SOFT = setOf("orders", "subscription_packages", "tenant_payment_methods")
private val IMAGE_TYPES = mapOf(
    "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png",
    "gif" to "image/gif", "webp" to "image/webp", "bmp" to "image/bmp",
)

internal class Api(seedFile: File) {
    private val db = HashMap<String, MutableList<JsonObject>>()
    private val tokens = HashMap<String, String>() // token -> user id
    private val files = HashMap<String, Pair<String, ByteArray>>() // "type/name" -> content type, bytes
    private val random = SecureRandom()

    init {
        require(seedFile.isFile) { "seed file not found: ${seedFile.absolutePath}" }
        val seed = JsonParser.parseString(seedFile.readText()).asJsonObject
        for ((table, rows) in seed.entrySet()) {
            if (rows.isJsonArray) rows.asJsonArray.forEach { t(table).add(clean(it.asJsonObject)) }
        }
    }

    private fun t(table: String) = db.getOrPut(table) { mutableListOf() }
    private fun find(table: String, id: String?) = if (id == null) null else t(table).find { str(it, "id") == id }
    private fun setting(key: String) = t("settings").find { str(it, "setting_key") == key }?.let { str(it, "setting_value") }

    /** Answers one request under /index.php/api/; the reply is serialized while the lock is held. */
    @Synchronized
    fun api(m: String, path: List<String>, q: Map<String, String>, auth: String?, ctype: String?, body: ByteArray, origin: String): Reply {
        val res = path.firstOrNull() ?: throw HttpError(404, "Endpoint tidak ditemukan")
        val id = path.getOrNull(1)
        val op = when (m) {
            "GET" -> if (id == null) 'G' else 'g'
            "POST" -> if (id == null) 'P' else 'p'
            "PUT" -> if (id == null) null else 'U'
            "DELETE" -> if (id == null) null else 'D'
            else -> null
        }
        if (path.size > 2 || op == null || ROUTES[res]?.contains(op) != true) throw HttpError(404, "Endpoint tidak ditemukan")
        val me = when {
            "$op $res" !in PUBLIC -> caller(auth)
            res == "users" -> callerOrNull(auth) // only to let a superadmin create another superadmin
            else -> null
        }
        if (ADMIN[res]?.contains(op) == true && !isAdmin(me!!)) throw HttpError(403, "Hanya superadmin yang boleh melakukan ini")
        if (res == "upload_image") return Reply.json(200, upload(ctype, body, origin))
        val b = if (op == 'P' || op == 'p' || op == 'U') parseBody(body) else JsonObject()
        val out: JsonElement = when (res) {
            "login" -> login(b)
            "settings" -> ok(if (op == 'G') arr(t("settings")) else saveSetting(b))
            "tenants" -> when (op) {
                'P' -> registerTenant(b)
                'G' -> ok(arr(t("tenants")))
                'g' -> ok(tenant(me!!, id!!))
                else -> ok(merge(tenant(me!!, id!!), tenantUpdates(me, b)))
            }
            "users" -> if (op == 'P') registerUser(b, me) else ok(crud(res, op, id, q, b, me, origin))
            "delivery_transactions" -> if (op == 'g') transactions(me!!, id!!) else ok(credit(id!!, b))
            "biteship_create_order" -> ok(biteship(me!!, b))
            "order_chats" -> ok(if (op == 'G') chats(me!!, q["order_id"]) else addChat(me!!, b))
            else -> ok(crud(res, op, id, q, b, me, origin))
        }
        return Reply.json(200, out)
    }

    // ---- tokens and tenant scope ----

    private fun callerOrNull(auth: String?): JsonObject? =
        auth?.removePrefix("Bearer ")?.trim()?.let { tokens[it] }?.let { find("users", it) }

    private fun caller(auth: String?) = callerOrNull(auth)
        ?: throw HttpError(401, if (auth.isNullOrBlank()) "Token diperlukan" else "Token tidak valid atau sudah kedaluwarsa")

    private fun isAdmin(me: JsonObject) = str(me, "role") == "superadmin"

    /** A tenant's token only reaches rows of its own tenant. */
    private fun guard(me: JsonObject, tenantId: String?) {
        if (!isAdmin(me) && (tenantId == null || tenantId != str(me, "tenant_id"))) throw HttpError(403, "Akses ditolak")
    }

    /** The tenant filter of a list: the asked one for a superadmin (null = all), else the caller's own. */
    private fun scope(me: JsonObject?, asked: String?): String? {
        val want = asked?.takeIf { it.isNotBlank() }
        if (me == null || isAdmin(me)) return want
        val mine = str(me, "tenant_id") ?: throw HttpError(403, "Akun tidak terhubung ke toko mana pun")
        if (want != null && want != mine) throw HttpError(403, "Akses ditolak")
        return mine
    }

    // ---- generic CRUD ----

    private fun crud(res: String, op: Char, id: String?, q: Map<String, String>, b: JsonObject, me: JsonObject?, origin: String): JsonElement {
        val rows = t(res)
        if (op == 'G') {
            val tid = if (res in SCOPED) scope(me, q["tenant_id"]) else null
            val hide = res == "tenant_payment_methods" || res == "orders" && q["include_deleted"] != "true"
            return JsonArray().apply {
                rows.filter { (tid == null || str(it, "tenant_id") == tid) && !(hide && flag(it, "is_deleted")) }.forEach { add(view(res, it)) }
            }
        }
        me!!
        if (op == 'P') return view(res, create(res, b, me, origin))
        val row = find(res, id) ?: throw HttpError(404, "Data tidak ditemukan")
        if (res in SCOPED) guard(me, str(row, "tenant_id"))
        if (op == 'D') {
            if (res in SOFT) {
                row.addProperty("is_deleted", true)
                row.addProperty("deleted_at", now())
            } else {
                rows.remove(row)
                if (res == "users") tokens.values.removeAll { it == id }
            }
            return view(res, row)
        }
        if (b.has("tenant_id")) guard(me, str(b, "tenant_id"))
        if (res == "users") {
            val name = str(b, "username")
            if (name != null && rows.any { it !== row && str(it, "username") == name }) throw HttpError(409, "Username sudah digunakan")
            if (b.has("password") && str(b, "password").isNullOrBlank()) throw HttpError(400, "Password tidak boleh kosong")
            if (!isAdmin(me) && str(b, "role") == "superadmin") throw HttpError(403, "Akses ditolak")
            b.remove("token")
        }
        return view(res, merge(row, b))
    }

    private fun create(res: String, b: JsonObject, me: JsonObject, origin: String): JsonObject {
        if (res in SCOPED) {
            if (!isAdmin(me)) {
                if (b.has("tenant_id")) guard(me, str(b, "tenant_id"))
                b.addProperty("tenant_id", str(me, "tenant_id"))
            }
            if (str(b, "tenant_id").isNullOrBlank()) throw HttpError(400, "tenant_id wajib diisi")
        }
        if (res in SOFT && !b.has("is_deleted")) b.addProperty("is_deleted", false)
        if (res == "subscription_requests" || res == "delivery_topup_requests") {
            if (str(b, "status").isNullOrBlank()) b.addProperty("status", "pending")
            b.remove("payment_gateway_url")
        }
        val row = insert(res, b)
        when (res) {
            "orders" -> placeOrder(row)
            "subscription_requests", "delivery_topup_requests" -> {
                val gw = setting("payment_gateway_type")
                if (!gw.isNullOrBlank() && gw != "manual") {
                    val kind = if (res == "subscription_requests") "subscription" else "topup"
                    // The payment link points back to this stub's own /pay page rather than to an
                    // outside payment gateway, and it is added only when the payment_gateway_type
                    // setting is set to something other than manual.
                    row.addProperty("payment_gateway_url", "$origin/pay/$kind/${str(row, "id")}")
                }
            }
        }
        return row
    }

    /** Keeps the body's id when given and free, else a new UUID; stamps created_at when missing. */
    private fun insert(table: String, row: JsonObject): JsonObject {
        val id = str(row, "id")
        if (id.isNullOrBlank() || find(table, id) != null) row.addProperty("id", UUID.randomUUID().toString())
        if (str(row, "created_at").isNullOrBlank()) row.addProperty("created_at", now())
        t(table).add(row)
        return row
    }

    private fun merge(row: JsonObject, b: JsonObject): JsonObject {
        b.remove("id")
        for ((k, v) in b.entrySet()) row.add(k, v)
        return row
    }

    private fun view(res: String, row: JsonObject) = if (res == "users") publicUser(row) else row

    private fun publicUser(u: JsonObject) = JsonObject().apply {
        for (k in listOf("id", "username", "name", "role", "tenant_id", "device_id")) add(k, u.get(k) ?: JsonNull.INSTANCE)
    }

    // ---- accounts ----

    private fun login(b: JsonObject): JsonElement {
        val password = str(b, "password")
        val u = t("users").find { password != null && str(it, "username") == str(b, "username") && str(it, "password") == password }
            ?: throw HttpError(401, "Username atau password salah")
        val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        tokens[token] = str(u, "id")!!
        str(b, "device_id")?.let { u.addProperty("device_id", it) }
        val data = publicUser(u).apply { addProperty("token", token) }
        return jo("success" to true, "data" to data, "error" to null, "message" to "Login berhasil")
    }

    private fun usernameTaken(name: String) =
        t("users").any { str(it, "username") == name } || t("tenants").any { str(it, "username") == name }

    private fun registerTenant(b: JsonObject): JsonElement {
        val username = str(b, "username")
        val name = str(b, "name")
        if (username.isNullOrBlank() || name.isNullOrBlank()) throw HttpError(400, "Nama toko dan username wajib diisi")
        if (usernameTaken(username)) throw HttpError(409, "Username sudah digunakan")
        val row = JsonObject()
        for (k in listOf("id", "uuid", "name", "owner", "username", "status", "device_id", "subscription_ends_at", "allow_kasbon")) {
            b.get(k)?.let { row.add(k, it) }
        }
        if (str(row, "status").isNullOrBlank()) row.addProperty("status", "pending")
        if (!row.has("allow_kasbon")) row.addProperty("allow_kasbon", false)
        row.addProperty("slug", slug(name))
        row.addProperty("delivery_balance", 0.0)
        insert("tenants", row)
        return jo("success" to true, "data" to row, "error" to null, "message" to "Toko berhasil didaftarkan")
    }

    private fun slug(name: String): String {
        val base = name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "toko" }
        var s = base
        var n = 1
        while (t("tenants").any { str(it, "slug") == s }) s = "$base-${++n}"
        return s
    }

    private fun registerUser(b: JsonObject, me: JsonObject?): JsonElement {
        val username = str(b, "username")
        if (username.isNullOrBlank() || str(b, "password").isNullOrBlank()) throw HttpError(400, "Username dan password wajib diisi")
        if (t("users").any { str(it, "username") == username }) throw HttpError(409, "Username sudah digunakan")
        val role = str(b, "role")?.takeIf { it.isNotBlank() } ?: "staff"
        if (role == "superadmin" && (me == null || !isAdmin(me))) throw HttpError(403, "Hanya superadmin yang boleh membuat superadmin")
        val row = JsonObject()
        for (k in listOf("id", "username", "password", "name")) b.get(k)?.let { row.add(k, it) }
        row.addProperty("role", role)
        row.addProperty("tenant_id", str(b, "tenant_id")?.takeIf { it.isNotBlank() })
        row.addProperty("device_id", str(b, "device_id"))
        insert("users", row)
        return jo("success" to true, "data" to publicUser(row), "error" to null, "message" to "User berhasil didaftarkan")
    }

    // ---- tenants, settings, courier balance ----

    private fun tenant(me: JsonObject, id: String): JsonObject {
        guard(me, id)
        return find("tenants", id) ?: throw HttpError(404, "Tenant tidak ditemukan")
    }

    /** The balance moves only through delivery transactions; status and term are the superadmin's. */
    private fun tenantUpdates(me: JsonObject, b: JsonObject): JsonObject {
        b.remove("delivery_balance")
        if (!isAdmin(me)) listOf("status", "subscription_ends_at", "use_payment_gateway").forEach { b.remove(it) }
        return b
    }

    private fun saveSetting(b: JsonObject): JsonObject {
        val key = str(b, "setting_key")?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "setting_key wajib diisi")
        val row = t("settings").find { str(it, "setting_key") == key }
            ?: JsonObject().also { it.addProperty("setting_key", key); t("settings").add(it) }
        row.addProperty("setting_value", str(b, "setting_value") ?: "")
        return row
    }

    private fun transactions(me: JsonObject, tenantId: String): JsonArray {
        guard(me, tenantId)
        return arr(t("delivery_transactions").filter { str(it, "tenant_id") == tenantId })
    }

    private fun credit(tenantId: String, b: JsonObject): JsonObject {
        val tenant = find("tenants", tenantId) ?: throw HttpError(404, "Tenant tidak ditemukan")
        val amount = num(b, "amount")?.takeIf { it > 0 } ?: throw HttpError(400, "amount harus lebih dari 0")
        return ledger(tenant, amount, "credit", str(b, "description")?.takeIf { it.isNotBlank() } ?: "Topup saldo kurir")
    }

    private fun ledger(tenant: JsonObject, amount: Double, type: String, description: String): JsonObject {
        val balance = (num(tenant, "delivery_balance") ?: 0.0) + if (type == "credit") amount else -amount
        tenant.addProperty("delivery_balance", balance)
        return insert("delivery_transactions", jo("id" to null, "tenant_id" to str(tenant, "id"), "amount" to amount, "type" to type, "description" to description))
    }

    /** The courier company is simulated here: it debits the tenant's balance and assigns a fixed driver. */
    private fun biteship(me: JsonObject, b: JsonObject): JsonObject {
        val orderId = str(b, "order_id") ?: throw HttpError(400, "order_id wajib diisi")
        val order = find("orders", orderId) ?: throw HttpError(404, "Pesanan tidak ditemukan")
        val tenantId = str(order, "tenant_id")
        guard(me, tenantId)
        if (str(b, "tenant_id")?.let { it != tenantId } == true) throw HttpError(400, "tenant_id tidak sesuai dengan pesanan")
        val tenant = find("tenants", tenantId) ?: throw HttpError(404, "Tenant tidak ditemukan")
        val cost = num(b, "shipping_cost")?.takeIf { it >= 0 } ?: throw HttpError(400, "shipping_cost tidak valid")
        if (!str(order, "biteship_order_id").isNullOrBlank()) throw HttpError(409, "Kurir sudah dipanggil untuk pesanan ini")
        if ((num(tenant, "delivery_balance") ?: 0.0) < cost) throw HttpError(400, "Saldo kurir tidak mencukupi")
        val payload = b.get("biteship_payload")?.takeIf { it.isJsonObject }?.asJsonObject
        val courier = payload?.let { str(it, "courier_company") }?.takeIf { it.isNotBlank() } ?: "Kurir"
        ledger(tenant, cost, "debit", "Usage: Biteship $courier (Order #$orderId)")
        val bsId = "BS-" + UUID.randomUUID().toString().take(8).uppercase()
        val info = courierInfo(courier)
        order.addProperty("biteship_order_id", bsId)
        order.addProperty("biteship_courier_info", info)
        return jo(
            "order_id" to orderId, "biteship_order_id" to bsId, "courier_company" to courier, "biteship_courier_info" to info,
            "shipping_cost" to cost, "delivery_balance" to num(tenant, "delivery_balance"),
        )
    }

    private fun courierInfo(courier: String): String {
        val steps = listOf(
            "Kurir ditugaskan" to "$courier telah menugaskan kurir untuk pesanan ini",
            "Menuju toko" to "Kurir sedang menuju lokasi penjemputan",
            "Pesanan diambil" to "Kurir telah mengambil pesanan",
            "Dalam perjalanan" to "Pesanan sedang diantar ke pelanggan",
            "Pesanan tiba" to "Pesanan telah diterima pelanggan",
        )
        val driver = jo("name" to "Budi Santoso", "phone" to "081200000001", "plate" to "B 1234 KUR", "photo" to "")
        // The tracking steps are built with only the first one marked done and a fixed driver,
        // whereas a live courier's tracking would move on as the delivery goes.
        val list = JsonArray().apply { steps.forEachIndexed { i, (l, d) -> add(jo("label" to l, "desc" to d, "done" to (i == 0))) } }
        return GSON.toJson(jo("driver" to driver, "steps" to list))
    }

    // ---- orders and chats ----

    /** Takes each item's qty off its product's stock (when it has one) and records a new customer by name. */
    private fun placeOrder(order: JsonObject) {
        val tenantId = str(order, "tenant_id")
        order.get("items")?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { el ->
            val item = el.takeIf { it.isJsonObject }?.asJsonObject ?: return@forEach
            if (str(item, "order_id").isNullOrBlank()) item.addProperty("order_id", str(order, "id"))
            val product = t("products").find { str(it, "id") == str(item, "product_id") && str(it, "tenant_id") == tenantId }
            val stock = product?.let { num(it, "stock") } ?: return@forEach
            product.addProperty("stock", maxOf(0, stock.toInt() - (num(item, "qty") ?: 0.0).toInt()))
        }
        val name = str(order, "customer_name")?.trim()
        if (!name.isNullOrEmpty() && t("customers").none { str(it, "tenant_id") == tenantId && str(it, "name") == name }) {
            insert("customers", jo("id" to null, "tenant_id" to tenantId, "name" to name, "phone" to str(order, "customer_phone"), "status" to "active"))
        }
    }

    private fun chats(me: JsonObject, orderId: String?): JsonArray {
        val all = t("order_chats")
        if (orderId != null) {
            val order = find("orders", orderId) ?: throw HttpError(404, "Pesanan tidak ditemukan")
            guard(me, str(order, "tenant_id"))
            return arr(all.filter { str(it, "order_id") == orderId })
        }
        if (isAdmin(me)) return arr(all)
        val mine = t("orders").filter { str(it, "tenant_id") == str(me, "tenant_id") }.mapNotNull { str(it, "id") }.toSet()
        return arr(all.filter { str(it, "order_id") in mine })
    }

    private fun addChat(me: JsonObject, b: JsonObject): JsonObject {
        val order = find("orders", str(b, "order_id")) ?: throw HttpError(404, "Pesanan tidak ditemukan")
        guard(me, str(order, "tenant_id"))
        if (str(b, "message").isNullOrBlank() && str(b, "attachment_url").isNullOrBlank()) throw HttpError(400, "Pesan kosong")
        val role = str(b, "sender_role")?.takeIf { it.isNotBlank() } ?: if (isAdmin(me)) "admin" else "tenant"
        return insert("order_chats", jo(
            "id" to null, "order_id" to str(order, "id"), "sender_role" to role,
            "message" to (str(b, "message") ?: ""), "attachment_url" to str(b, "attachment_url"),
        ))
    }

    // ---- files and the payment-gateway stand-in ----

    private fun upload(ctype: String?, body: ByteArray, origin: String): JsonElement {
        val boundary = ctype?.let { Regex("boundary=\"?([^\";]+)\"?").find(it)?.groupValues?.get(1) }
        if (ctype?.lowercase()?.startsWith("multipart/form-data") != true || boundary == null) {
            throw HttpError(400, "Gunakan multipart/form-data")
        }
        val parts = multipart(body, boundary)
        val image = parts["image"] ?: throw HttpError(400, "File gambar (image) wajib diisi")
        val type = parts["type"]?.text()?.replace(Regex("[^A-Za-z0-9_-]"), "")?.ifEmpty { null } ?: "misc"
        val ext = image.filename?.substringAfterLast('.', "")?.lowercase()?.takeIf { it in IMAGE_TYPES }
            ?: IMAGE_TYPES.entries.find { it.value == image.type?.lowercase() }?.key ?: "jpg"
        val name = UUID.randomUUID().toString().replace("-", "") + "." + ext
        files["$type/$name"] = IMAGE_TYPES.getValue(ext) to image.data
        return jo("success" to true, "url" to "$origin/uploads/$type/$name", "error" to null)
    }

    @Synchronized
    fun file(path: String): Pair<String, ByteArray>? = files[path]

    @Synchronized
    fun payPage(kind: String, id: String): Reply {
        val row = mapOf("subscription" to "subscription_requests", "topup" to "delivery_topup_requests")[kind]?.let { find(it, id) }
        // The bill page always shows the request as unpaid. Unlike a real payment gateway, nothing
        // can be paid here, so after creation a request's status changes only through a PUT on its
        // row.
        val html = if (row == null) "<h1>Tagihan tidak ditemukan</h1>" else {
            val what = if (kind == "topup") "Top-up saldo kurir" else "Langganan"
            "<h1>Pembayaran $what</h1><p>ID tagihan: ${esc(id)}</p><p>Jumlah: Rp ${"%,.0f".format(num(row, "amount") ?: 0.0)}</p>" +
                "<p>Status: <b>BELUM DIBAYAR</b> (unpaid)</p><p>Ini gerbang pembayaran tiruan; tagihan tidak pernah tercatat lunas.</p>"
        }
        val page = "<!doctype html><html><head><meta charset=\"utf-8\"><title>Pembayaran</title></head><body>$html</body></html>"
        return Reply(if (row == null) 404 else 200, "text/html; charset=utf-8", page.toByteArray())
    }

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
