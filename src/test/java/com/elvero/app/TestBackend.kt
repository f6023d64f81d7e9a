package com.elvero.app

import androidx.test.core.app.ApplicationProvider
import com.elvero.app.data.SessionManager
import com.elvero.app.data.models.UserData
import com.elvero.stub.BackendStub
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * The backend stand-in on a free port, with the app's own base-URL setting pointed at it, and a
 * plain HTTP client for what other parties (the superadmin, a customer) do on it during a test.
 */
class TestBackend : ExternalResource() {
    lateinit var stub: BackendStub
    private val http = OkHttpClient()

    override fun before() {
        // The host keeps one AndroidViewModel factory, holding the first test's Application, for
        // the whole run; a device has one Application, so each test starts with none.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        stub = BackendStub().start()
        SessionManager(ApplicationProvider.getApplicationContext()).saveBaseUrl(stub.baseUrl)
    }

    override fun after() = stub.stop()

    fun call(method: String, path: String, body: Any? = null, token: String? = null): JsonElement {
        val request = Request.Builder().url(stub.baseUrl + path)
            .method(method, body?.let { Gson().toJson(it).toRequestBody("application/json".toMediaType()) })
        token?.let { request.header("Authorization", "Bearer $it") }
        http.newCall(request.build()).execute().use { return JsonParser.parseString(it.body!!.string()) }
    }

    fun login(username: String, password: String): UserData =
        Gson().fromJson(call("POST", "login", mapOf("username" to username, "password" to password, "deviceId" to "test")).asJsonObject["data"], UserData::class.java)

    val adminToken: String get() = login("superadmin", "admin123").token!!

    /** A store and its owner, as the register screen makes them; returns the owner's login. */
    fun registerTenant(name: String, username: String, password: String = "rahasia", status: String = "active"): UserData {
        val tenantId = "tenant-$username"
        call("POST", "tenants", mapOf("id" to tenantId, "uuid" to tenantId, "name" to name, "owner" to "Pemilik $name", "username" to username,
            "password" to password, "status" to status, "deviceId" to "test", "subscriptionEndsAt" to "2099-01-01 00:00:00"))
        call("POST", "users", mapOf("id" to "user-$username", "username" to username, "password" to password, "role" to "tenant",
            "name" to "Pemilik $name", "tenantId" to tenantId, "deviceId" to "test"))
        return login(username, password)
    }

    /** Saves the session the login screen would save, so the next start opens that user's screen. */
    fun signIn(user: UserData) = SessionManager(ApplicationProvider.getApplicationContext()).saveUser(user)

    fun rows(path: String, token: String): List<JsonObject> =
        call("GET", path, token = token).let { if (it.isJsonArray) it else it.asJsonObject["data"] }.asJsonArray.map { it.asJsonObject }
}

/** A user signed in before MainActivity starts, so its first screen is that user's dashboard. */
class SignedIn(private val backend: TestBackend, private val makeUser: TestBackend.() -> UserData) : ExternalResource() {
    lateinit var user: UserData

    override fun before() {
        user = backend.makeUser()
        backend.signIn(user)
    }
}

/** Waits for the condition, letting the app's main thread run (network answers resume there) between checks. */
fun ComposeTestRule.waitFor(timeoutMillis: Long = 10_000, condition: () -> Boolean) =
    waitUntil(timeoutMillis) {
        shadowOf(Looper.getMainLooper()).idle()
        waitForIdle()
        condition()
    }

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 10_000) =
    waitFor(timeoutMillis) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** MainActivity started as a tap on the launcher icon starts it (with createEmptyComposeRule). */
fun launchApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

val ActivityScenario<MainActivity>.activity: MainActivity
    get() {
        var current: MainActivity? = null
        onActivity { current = it }
        return current!!
    }

/** Clicks the clickable node matching this, first scrolling the screen's list or column to it when it is off screen. */
fun ComposeTestRule.clickOn(matcher: SemanticsMatcher) {
    val scrollables = onAllNodes(hasScrollAction())
    for (i in scrollables.fetchSemanticsNodes().indices) {
        try {
            scrollables[i].performScrollToNode(matcher)
            break
        } catch (e: AssertionError) {
            // not in this one
        }
    }
    onNode(matcher).performClick()
}

fun ComposeTestRule.clickOn(text: String) = clickOn(hasText(text) and hasClickAction())
