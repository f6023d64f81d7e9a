/*
 * Holds the sign-in and sign-up screen state and loads the plan catalogue shown during
 * registration. Construction starts fetchPackages, which resolves the trial length first (stored
 * session value, then server settings), then payment methods, then subscription packages, and uses
 * that trial length to add or rewrite a free trial entry. Login and registration set their flow to
 * Loading at once, then run performLogin or performRegister in viewModelScope, which can write the
 * internal mutable flows. biometricLogin feeds stored credentials into login only after a
 * successful prompt, and resetStates returns both auth flows to Idle.
 */
package com.elvero.app.ui.viewmodels

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonElement
import com.elvero.app.data.SessionManager
import com.elvero.app.data.models.PaymentMethod
import com.elvero.app.data.models.SubscriptionPackage
import com.elvero.app.utils.BiometricHelper
import com.elvero.app.utils.SecurePrefsManager
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AuthViewModel : ViewModel() {

    /**
     * Internal rather than private so code elsewhere in the module, such as performLogin, can
     * publish results into it; the UI reads only the read-only view below.
     */
    internal val _loginState = MutableStateFlow<LoginState>(LoginState.Idle)
    val loginState: StateFlow<LoginState> = _loginState

    internal val _registerState = MutableStateFlow<RegisterState>(RegisterState.Idle)
    val registerState: StateFlow<RegisterState> = _registerState

    /**
     * Created with no replay and no buffer, so a URL emitted while no collector is active is
     * dropped; the screen must be collecting before a payment step emits.
     */
    internal val _paymentUrlEvent = MutableSharedFlow<String>()
    val paymentUrlEvent: SharedFlow<String> = _paymentUrlEvent

    /**
     * Stays empty until fetchPackages finishes, and keeps its previous value if that job throws.
     */
    private val _packagesState = MutableStateFlow<List<SubscriptionPackage>>(emptyList())
    val packagesState: StateFlow<List<SubscriptionPackage>> = _packagesState

    private val _paymentMethodsState = MutableStateFlow<List<PaymentMethod>>(emptyList())
    val paymentMethodsState: StateFlow<List<PaymentMethod>> = _paymentMethodsState

    /**
     * Starts at 14 days and is replaced once fetchPackages has resolved the value from the session
     * and server settings.
     */
    internal val _trialDurationState = MutableStateFlow<Int>(14)
    val trialDurationState: StateFlow<Int> = _trialDurationState

    init {
        // Packages load as soon as the view model is created; fetchPackages is public so a screen
        // can call it again to refresh.
        fetchPackages()
    }

    /**
     * Walks the whole settings JSON depth first and returns the last trial-day value it meets, or
     * 14 when none is found. Two shapes count: an object holding trialDurationDays or
     * trial_duration_days (case-insensitive), or a row whose setting_key, settingKey or key names
     * that setting and whose setting_value, settingValue or value holds it. Numbers go through
     * asInt and strings through toIntOrNull, so "30" gives 30 while "7.5" is skipped. Example:
     * [{"setting_key":"trial_duration_days","setting_value":"30"}] returns 30.
     */
    private fun parseTrialDurationDays(response: JsonElement): Int {
        var trialDays = 14
        
        Log.d("ELVERO_SETTINGS", "Raw Settings Response: $response")
        println("SETTINGS_RESPONSE_RAW: $response")

        // Local function so it can assign the enclosing trialDays; its try covers one level, so a
        // throw inside a child is caught in that child's call and the parent's loop goes on with
        // its next entry.
        fun searchElement(element: JsonElement) {
            try {
                if (element.isJsonObject) {
                    val obj = element.asJsonObject
                    
                    // 1. Check direct key
                    for ((k, v) in obj.entrySet()) {
                        val key = k.lowercase()
                        if (key == "trialdurationdays" || key == "trial_duration_days") {
                            if (v.isJsonPrimitive) {
                                val p = v.asJsonPrimitive
                                val value = if (p.isNumber) p.asInt else p.asString.toIntOrNull()
                                if (value != null) {
                                    trialDays = value
                                    Log.d("ELVERO_SETTINGS", "Found direct match: $key = $value")
                                }
                            }
                        }
                        
                        // 2. Check if this is a row with keys like setting_key / setting_value
                        val isSettingRow = obj.has("setting_key") || obj.has("settingKey") || obj.has("key")
                        // The row check looks at the whole object, not the current entry, so it
                        // runs again for each entry and sets the same value each time.
                        if (isSettingRow) {
                            // Key lookup prefers setting_key, then settingKey, then key; the value
                            // lookup below follows the same order.
                            val keyValElement = when {
                                obj.has("setting_key") -> obj.get("setting_key")
                                obj.has("settingKey") -> obj.get("settingKey")
                                else -> obj.get("key")
                            }
                            
                            if (keyValElement != null && keyValElement.isJsonPrimitive) {
                                val keyStr = keyValElement.asString.lowercase()
                                if (keyStr == "trialdurationdays" || keyStr == "trial_duration_days") {
                                    val valElement = when {
                                        obj.has("setting_value") -> obj.get("setting_value")
                                        obj.has("settingValue") -> obj.get("settingValue")
                                        else -> obj.get("value")
                                    }
                                    if (valElement != null && valElement.isJsonPrimitive) {
                                        val p = valElement.asJsonPrimitive
                                        val value = if (p.isNumber) p.asInt else p.asString.toIntOrNull()
                                        if (value != null) {
                                            trialDays = value
                                            Log.d("ELVERO_SETTINGS", "Found row match: $keyStr = $value")
                                        }
                                    }
                                }
                            }
                        }
                        
                        // Continue searching deeper
                        searchElement(v)
                    }
                } else if (element.isJsonArray) {
                    val arr = element.asJsonArray
                    // Elements are searched in index order, so a match in a later element
                    // overrides one found earlier.
                    for (i in 0 until arr.size()) {
                        searchElement(arr[i])
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        searchElement(response)
        Log.d("ELVERO_SETTINGS", "Final parsed trial duration days: $trialDays")
        return trialDays
    }

    fun fetchPackages() {
        viewModelScope.launch {
            try {
                // Get session for fallbacks
                val context = com.elvero.app.data.api.ApiClient.appContext
                val session = context?.let { SessionManager(it) }
                var trialDays = session?.getTrialDurationDays() ?: 14
                
                // Try Fetching generic server settings
                try {
                    val settingsResponse = com.elvero.app.data.api.ApiClient.instance.getSettings()
                    // A successful settings call always replaces trialDays, so a response with no
                    // matching key yields the parser's 14, which overwrites and is saved over the
                    // stored session value.
                    trialDays = parseTrialDurationDays(settingsResponse)
                    session?.saveTrialDurationDays(trialDays)
                } catch (e: Exception) {
                    // If the settings call throws, the session value (or 14) stays in use.
                    e.printStackTrace()
                }
                
                // Published before packages load so the trial entry built below and the UI use the
                // same count.
                _trialDurationState.value = trialDays

                // Fetch Payment Methods
                val gson = com.google.gson.Gson()
                // Payment methods have their own try, so a failure here leaves the previous list
                // in place and does not stop package loading.
                try {
                    val pmResponse = com.elvero.app.data.api.ApiClient.instance.getPublicPaymentMethods()
                    val pmData = pmResponse.data
                    // Only an array under data is accepted; any other shape leaves the state
                    // unchanged.
                    if (pmData != null && pmData.isJsonArray) {
                        val pmJsonArray = pmData.asJsonArray
                        val pmList = mutableListOf<PaymentMethod>()
                        for (element in pmJsonArray) {
                            val pm = gson.fromJson(element, PaymentMethod::class.java)
                            pmList.add(pm)
                        }
                        _paymentMethodsState.value = pmList
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Not wrapped in an inner try: if this call or the parsing throws, the outer catch
                // ends the job before packagesState is set.
                val response = com.elvero.app.data.api.ApiClient.instance.getSubscriptionPackages()
                
                var parsedPackages = mutableListOf<SubscriptionPackage>()
                
                // Accepts a bare array or an object whose data field is an array; any other shape
                // yields an empty list, which then ends up holding only the default trial entry.
                if (response.isJsonArray) {
                    val jsonArray = response.asJsonArray
                    for (element in jsonArray) {
                        val pkg = gson.fromJson(element, SubscriptionPackage::class.java)
                        parsedPackages.add(pkg)
                    }
                } else if (response.isJsonObject) {
                    val jsonObject = response.asJsonObject
                    if (jsonObject.has("data") && jsonObject.get("data").isJsonArray) {
                        val dataArray = jsonObject.getAsJsonArray("data")
                        for (element in dataArray) {
                            val pkg = gson.fromJson(element, SubscriptionPackage::class.java)
                            parsedPackages.add(pkg)
                        }
                    }
                }
                
                // Filter out deleted packages
                val activePackages = parsedPackages.filter { !(it.isDeleted is Boolean && it.isDeleted == true || it.isDeleted is Number && it.isDeleted.toInt() == 1 || it.isDeleted is String && (it.isDeleted == "1" || it.isDeleted == "true")) }
                
                // Check if any package is a Trial package by checking price == 0 or name containing keywords
                val hasTrialPackage = activePackages.any { pkg ->
                    val isZeroPrice = (pkg.price ?: 0.0) == 0.0
                    // A null price counts as 0.0 and name matching ignores case, so a package
                    // priced 0 or named FREE Plan marks the catalogue as already having a trial.
                    val nameLower = pkg.name?.lowercase() ?: ""
                    isZeroPrice || nameLower.contains("trial") || nameLower.contains("uji coba") || nameLower.contains("gratis") || nameLower.contains("free")
                }

                // Deleted packages were dropped just above: isDeleted true, number 1, or string
                // "1" or "true" removes a package, while false, 0, null or other strings keep it.
                // With no trial-like package left, a synthesized free entry with id
                // trial_package_default is put first, its name and duration taken from trialDays.
                val finalPackages = if (!hasTrialPackage) {
                    val trialPackage = SubscriptionPackage(
                        id = "trial_package_default",
                        name = "Uji Coba $trialDays Hari",
                        durationDays = trialDays,
                        price = 0.0, // FREE!
                        discount = 0.0,
                        taxRate = 0.0,
                        features = "Akses Fitur POS & Kasbon, 1 Pengguna, Cetak Struk Bluetooth",
                        isPopular = false,
                        badge = "Uji Coba",
                        isDeleted = false
                    )
                    // Example: trialDays 7 and two paid packages give a three-item list whose
                    // first entry lasts 7 days.
                    listOf(trialPackage) + activePackages
                } else {
                    // Modify dynamic keywords in package names if they misreport a different amount of days
                    activePackages.map { pkg ->
                        val nameLower = pkg.name?.lowercase() ?: ""
                        // This test is narrower than hasTrialPackage above: a priced package whose
                        // name contains only gratis or free is passed through unchanged here.
                        val isTrialName = (pkg.price ?: 0.0) == 0.0 || nameLower.contains("trial") || nameLower.contains("uji coba")
                        if (isTrialName) {
                            // Rewrite the package name and duration to the current trial days count
                            val newName = pkg.name?.replace("14", trialDays.toString()) ?: "Uji Coba $trialDays Hari"
                            pkg.copy(name = newName, durationDays = trialDays)
                        } else {
                            pkg
                        }
                    }
                }

                _packagesState.value = finalPackages
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns without any callback when biometrics are unavailable, not enabled, or either stored
     * credential is blank; prompt errors and failed attempts are ignored, so only a successful
     * prompt reaches login with the stored email and password.
     */
    fun biometricLogin(activity: androidx.fragment.app.FragmentActivity, context: android.content.Context) {
        val securePrefs = SecurePrefsManager(context)
        val biometricHelper = BiometricHelper(context)

        if (!biometricHelper.isBiometricAvailable()) {
            return
        }

        if (securePrefs.isBiometricEnabled()) {
            val (email, password) = securePrefs.getCredentials()
            if (!email.isNullOrBlank() && !password.isNullOrBlank()) {
                biometricHelper.showBiometricPrompt(
                    activity = activity,
                    onSuccess = {
                        login(email, password)
                    },
                    onError = { _, _ -> },
                    onFailed = { }
                )
            }
        }
    }

    fun login(username: String, password: String) {
        // Set synchronously before the coroutine starts so the UI shows progress at once;
        // performLogin then publishes the outcome.
        _loginState.value = LoginState.Loading
        viewModelScope.launch {
            performLogin(username, password)
        }
    }

    /**
     * All payment arguments default to null, so a call with only the four account fields is valid;
     * they are handed to performRegister in its own parameter order, proof URI and context first.
     */
    fun register(
        storeName: String,
        ownerName: String,
        username: String,
        password: String,
        selectedPackage: com.elvero.app.data.models.SubscriptionPackage? = null,
        paymentMethodId: String? = null,
        paymentMethodName: String? = null,
        paymentProofUri: android.net.Uri? = null,
        context: android.content.Context? = null
    ) {
        _registerState.value = RegisterState.Loading
        viewModelScope.launch {
            performRegister(
                paymentProofUri,
                context,
                selectedPackage,
                storeName,
                ownerName,
                username,
                password,
                paymentMethodId,
                paymentMethodName
            )
        }
    }

    /**
     * Only the login and registration flows are reset; packages, payment methods and trial days
     * keep their loaded values.
     */
    fun resetStates() {
        _loginState.value = LoginState.Idle
        _registerState.value = RegisterState.Idle
    }
}
