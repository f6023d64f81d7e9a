// Stands in for the POS app's REST backend. Written only from the app's callers (ApiService,
// the data models and the view models that read the answers); it is not the maker's backend.
// This file holds the HTTP plumbing (JDK HttpServer), the JSON and multipart helpers and main().
package com.elvero.stub

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.StringReader
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

private const val API = "/index.php/api/"
private const val MAX_BODY = 10 * 1024 * 1024

/** The backend stand-in: data in memory, seeded from [seedFile], served on 127.0.0.1. */
class BackendStub(seedFile: File = File("stubs/seed.json")) {
    private val api = Api(seedFile)
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    /** The bound port; after stop() the last one, so start(port) brings the same data back there. */
    var port: Int = 0
        private set
    val baseUrl: String get() = "http://127.0.0.1:$port$API"

    /** Binds 127.0.0.1:[port]; 0 picks a free port. */
    fun start(port: Int = 0): BackendStub {
        check(server == null) { "BackendStub is already started" }
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        val p = Executors.newFixedThreadPool(8) { r -> Thread(r, "backend-stub").apply { isDaemon = true } }
        s.executor = p
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        pool = p
        this.port = s.address.port
        return this
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            route(ex)
        } catch (e: HttpError) {
            Reply.json(e.status, jo("success" to false, "error" to e.message, "message" to e.message))
        } catch (e: Exception) {
            Reply.json(500, jo("success" to false, "error" to "Kesalahan server: $e", "message" to "Kesalahan server"))
        }
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }

    private fun route(ex: HttpExchange): Reply {
        val path = ex.requestURI.rawPath
        val m = ex.requestMethod.uppercase()
        val body = ex.requestBody.use { it.readNBytes(MAX_BODY + 1) }
        if (body.size > MAX_BODY) throw HttpError(413, "Body terlalu besar")
        // Answers carry absolute URLs as the client reached us (e.g. 10.0.2.2 from an emulator).
        val host = ex.requestHeaders.getFirst("Host")?.takeIf { it.matches(Regex("[A-Za-z0-9.:\\[\\]-]+")) } ?: "127.0.0.1:$port"
        val h = ex.requestHeaders
        return when {
            path.startsWith(API) -> api.api(m, segments(path.removePrefix(API)), query(ex.requestURI.rawQuery),
                h.getFirst("Authorization"), h.getFirst("Content-Type"), body, "http://$host")
            m == "GET" && path.startsWith("/uploads/") ->
                api.file(segments(path.removePrefix("/uploads/")).joinToString("/"))?.let { Reply(200, it.first, it.second) }
                    ?: throw HttpError(404, "File tidak ditemukan")
            m == "GET" && path.startsWith("/pay/") ->
                segments(path.removePrefix("/pay/")).takeIf { it.size == 2 }?.let { api.payPage(it[0], it[1]) }
                    ?: throw HttpError(404, "Tagihan tidak ditemukan")
            else -> throw HttpError(404, "Endpoint tidak ditemukan")
        }
    }

    private fun decode(s: String) = URLDecoder.decode(s, Charsets.UTF_8)
    private fun segments(p: String) = p.split('/').filter { it.isNotEmpty() }.map(::decode)
    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { it.substringBefore('=').let(::decode) to it.substringAfter('=', "").let(::decode) }
}

/** Runs the stand-in on args[0] (default 8080) until killed; the seed is read from ./stubs/seed.json. */
fun main(args: Array<String>) {
    val stub = BackendStub().start(args.getOrNull(0)?.toInt() ?: 8080)
    println(stub.baseUrl)
    CountDownLatch(1).await()
}

// ---- shared helpers ----

internal val GSON: Gson = GsonBuilder().serializeNulls().create()

internal class HttpError(val status: Int, message: String) : Exception(message)

internal class Reply(val status: Int, val type: String, val body: ByteArray) {
    companion object {
        fun json(status: Int, el: JsonElement) = Reply(status, "application/json; charset=utf-8", GSON.toJson(el).toByteArray())
    }
}

internal fun now(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

internal fun jo(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
    for ((k, v) in pairs) add(k, when (v) {
        null -> JsonNull.INSTANCE
        is JsonElement -> v
        is Boolean -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        else -> JsonPrimitive(v.toString())
    })
}

internal fun ok(data: JsonElement) = jo("success" to true, "data" to data, "error" to null)
internal fun arr(rows: List<JsonObject>) = JsonArray().apply { rows.forEach(::add) }

internal fun str(o: JsonObject, k: String): String? = o.get(k)?.takeIf { it.isJsonPrimitive }?.asString
internal fun num(o: JsonObject, k: String): Double? = o.get(k)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive
    ?.let { if (it.isNumber) it.asDouble else it.asString.trim().toDoubleOrNull() }
internal fun flag(o: JsonObject, k: String) = o.get(k)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let { it.isBoolean && it.asBoolean } == true

private val BOOL_KEY = Regex("(is|allow|use)_.+|biteship_enabled")
private val CAMEL = Regex("([a-z0-9])([A-Z])")

/** Top-level keys to snake_case; 1/0 and "true"/"false" in boolean-looking fields to JSON booleans. */
internal fun clean(o: JsonObject) = JsonObject().apply {
    for ((k, v) in o.entrySet()) {
        val key = k.replace(CAMEL, "$1_$2").lowercase()
        add(key, if (BOOL_KEY.matches(key) && v.isJsonPrimitive) bool(v.asJsonPrimitive) else v)
    }
}

private fun bool(p: JsonPrimitive): JsonElement = when {
    p.isBoolean -> p
    p.isNumber -> JsonPrimitive(p.asDouble != 0.0)
    p.asString.lowercase() in setOf("1", "true") -> JsonPrimitive(true)
    p.asString.lowercase() in setOf("0", "false", "") -> JsonPrimitive(false)
    else -> p
}

/** A strict JSON object body, cleaned; anything else is a 400. */
internal fun parseBody(body: ByteArray): JsonObject {
    val el = try {
        val r = JsonReader(StringReader(String(body, Charsets.UTF_8)))
        GSON.getAdapter(JsonElement::class.java).read(r).also { if (r.peek() != JsonToken.END_DOCUMENT) error("trailing data") }
    } catch (e: Exception) {
        throw HttpError(400, "JSON tidak valid")
    }
    if (!el.isJsonObject) throw HttpError(400, "Body harus berupa objek JSON")
    return clean(el.asJsonObject)
}

internal class Part(val filename: String?, val type: String?, val data: ByteArray) {
    fun text() = String(data, Charsets.UTF_8).trim()
}

/** Splits a multipart/form-data body into its parts by name (ISO-8859-1 keeps bytes 1:1). */
internal fun multipart(body: ByteArray, boundary: String): Map<String, Part> {
    val out = HashMap<String, Part>()
    for (chunk in String(body, Charsets.ISO_8859_1).split("--$boundary").drop(1)) {
        if (chunk.startsWith("--")) break
        val head = chunk.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: continue
        val headers = chunk.substring(0, head)
        val name = Regex(";\\s*name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: continue
        val filename = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
        val type = Regex("(?i)content-type:\\s*([^\\r\\n;]+)").find(headers)?.groupValues?.get(1)?.trim()
        out[name] = Part(filename, type, chunk.substring(head + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
    }
    return out
}
