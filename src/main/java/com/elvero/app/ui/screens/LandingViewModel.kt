/*
 * Loads the subscription packages for the landing screen and publishes them, with a contact
 * number, support contacts and payment methods, as one state. On creation, a single coroutine
 * calls settings, supports, payment methods and packages in that order. The first three calls are
 * each guarded, so their failure keeps the defaults. Settings are searched recursively for the
 * trial length and WhatsApp number, which are cached through SessionManager and then used to add
 * or adjust a trial package. A failure on the packages call replaces the whole result with a
 * two-entry fallback list.
 */
package com.elvero.app.ui.screens

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.elvero.app.data.SessionManager
import com.elvero.app.data.api.ApiClient
import com.elvero.app.data.models.PaymentMethod
import com.elvero.app.data.models.SubscriptionPackage
import com.elvero.app.data.models.SupportContact
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LandingViewModel : ViewModel() {
    /**
     * Starts as Loading; both the normal path and the outer catch of fetchPackages end by setting
     * Success.
     */
    private val _uiState = MutableStateFlow<LandingUiState>(LandingUiState.Loading)
    val uiState: StateFlow<LandingUiState> = _uiState.asStateFlow()

    init {
        // Runs once per instance; this class exposes no other way to reload.
        fetchPackages()
    }

    /**
     * Returns (trial days, WhatsApp number) with defaults 14 and null; each match overwrites the
     * previous one, so the last match in traversal order wins.
     */
    private fun parseSettings(response: JsonElement): Pair<Int, String?> {
        var extractedTrialDays = 14
        var extractedWhatsApp: String? = null
        Log.d("ELVERO_SETTINGS", "Raw Settings Response: $response")
        
        // Depth-first walk: objects are scanned entry by entry and every value is recursed into,
        // arrays recurse per item, and primitives and nulls stop. Each call has its own catch, so
        // an exception inside a child leaves the parent's loop running.
        fun searchElement(element: JsonElement) {
            try {
                if (element.isJsonObject) {
                    val obj = element.asJsonObject
                    
                    for ((k, v) in obj.entrySet()) {
                        // Key comparison is case-insensitive, so TrialDurationDays and
                        // trial_duration_days both match.
                        val keyLower = k.lowercase()
                        // Check for direct keys
                        if ((keyLower == "trialdurationdays" || keyLower == "trial_duration_days")) {
                            if (v.isJsonPrimitive) {
                                val prim = v.asJsonPrimitive
                                // Numbers go through asInt and strings through toIntOrNull, so
                                // "30" becomes 30 while "abc" is ignored and the earlier value is
                                // kept.
                                val valInt = if (prim.isNumber) prim.asInt else prim.asString.toIntOrNull()
                                if (valInt != null) extractedTrialDays = valInt
                            }
                        }
                        if ((keyLower == "whatsappnumber" || keyLower == "whatsapp_number")) {
                            if (v.isJsonPrimitive) {
                                extractedWhatsApp = v.asJsonPrimitive.asString
                            }
                        }
                        
                        // Check if this element looks like a dynamic key-value setting row
                        val isRow = obj.has("setting_key") || obj.has("settingKey") || obj.has("key")
                        if (isRow) {
                            // The key field is looked up in the order setting_key, settingKey,
                            // key, and the value field in the order setting_value, settingValue,
                            // value. For example, {"key":"trial_duration_days","value":"30"} sets
                            // the trial days to 30.
                            val dbKey = if (obj.has("setting_key")) obj.get("setting_key") 
                                       else if (obj.has("settingKey")) obj.get("settingKey")
                                       else obj.get("key")
                                       
                            // A key that is JSON null, an object or an array is skipped, and so is
                            // a row whose value field is absent.
                            if (dbKey != null && dbKey.isJsonPrimitive) {
                                val dbKeyStr = dbKey.asString.lowercase()
                                val dbVal = if (obj.has("setting_value")) obj.get("setting_value") 
                                             else if (obj.has("settingValue")) obj.get("settingValue")
                                             else obj.get("value")
                                
                                if (dbKeyStr == "trialdurationdays" || dbKeyStr == "trial_duration_days") {
                                    if (dbVal != null && dbVal.isJsonPrimitive) {
                                        val prim = dbVal.asJsonPrimitive
                                        val parsed = if (prim.isNumber) prim.asInt else prim.asString.toIntOrNull()
                                        if (parsed != null) extractedTrialDays = parsed
                                    }
                                }
                            
                                if (dbKeyStr == "whatsappnumber" || dbKeyStr == "whatsapp_number") {
                                    if (dbVal != null && dbVal.isJsonPrimitive) {
                                        extractedWhatsApp = dbVal.asJsonPrimitive.asString
                                    }
                                }
                            }
                        }
                        // Always search children to handle nested keys
                        searchElement(v)
                    }
                } else if (element.isJsonArray) {
                    for (i in 0 until element.asJsonArray.size()) {
                        searchElement(element.asJsonArray[i])
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        
        searchElement(response)
        return extractedTrialDays to extractedWhatsApp
    }

    private fun fetchPackages() {
        viewModelScope.launch {
            try {
                // With no application context, sessionManager is null, so cached values are
                // neither read nor saved.
                val context = ApiClient.appContext
                val sessionManager = context?.let { SessionManager(it) }
                
                // Values cached by an earlier run are the starting point, so a failed settings
                // call still uses the last saved trial length and number.
                var trialDurationDays = sessionManager?.getTrialDurationDays() ?: 14
                var whatsappNumber = sessionManager?.getWhatsappNumber() ?: "6280000000000"
                var supports = emptyList<SupportContact>()
                var paymentMethodsList = emptyList<PaymentMethod>()

                try {
                    val settingsRawResponse = ApiClient.instance.getSettings()
                    val (days, phone) = parseSettings(settingsRawResponse)
                    // The trial days are always replaced, even by the parser's default 14 when the
                    // response has no trial key; the phone number is only replaced when one was
                    // found.
                    trialDurationDays = days
                    sessionManager?.saveTrialDurationDays(trialDurationDays)
                    if (phone != null) {
                        whatsappNumber = phone
                        sessionManager?.saveWhatsappNumber(phone)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                
                val gson = Gson()
                
                val packages = mutableListOf<SubscriptionPackage>()
                
                try {
                    // Supports are optional. A failure, or data that is missing or not an array,
                    // leaves the list empty, and one malformed element throws and discards the
                    // whole list. The payment methods block below follows the same rules.
                    val supportsResponse = ApiClient.instance.getPublicSupports()
                    if (supportsResponse.data != null && supportsResponse.data.isJsonArray) {
                        val supportsList = mutableListOf<SupportContact>()
                        for (sElement in supportsResponse.data.asJsonArray) {
                            supportsList.add(gson.fromJson(sElement, SupportContact::class.java))
                        }
                        supports = supportsList
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                
                try {
                    val pmResponse = ApiClient.instance.getPublicPaymentMethods()
                    if (pmResponse.data != null && pmResponse.data.isJsonArray) {
                        val list = mutableListOf<PaymentMethod>()
                        for (element in pmResponse.data.asJsonArray) {
                            list.add(gson.fromJson(element, PaymentMethod::class.java))
                        }
                        paymentMethodsList = list
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // This call is not wrapped, so a network or parse failure here goes to the outer
                // catch. It accepts a bare array or an object with a data array; any other shape
                // gives an empty list without an error.
                val packagesResponse = ApiClient.instance.getSubscriptionPackages()
                if (packagesResponse.isJsonArray) {
                    for (element in packagesResponse.asJsonArray) {
                        packages.add(gson.fromJson(element, SubscriptionPackage::class.java))
                    }
                } else if (packagesResponse.isJsonObject) {
                    val obj = packagesResponse.asJsonObject
                    if (obj.has("data") && obj["data"].isJsonArray) {
                        for (element in obj.getAsJsonArray("data")) {
                            packages.add(gson.fromJson(element, SubscriptionPackage::class.java))
                        }
                    }
                }
                
                // isDeleted may arrive as a Boolean, number or string. Only true, 1, "1" and
                // "true" count as deleted, so null, "TRUE" or 2 keep the package.
                val activePackages = packages.filter { pkg ->
                    val deletedRaw = pkg.isDeleted
                    val isDeleted = when (deletedRaw) {
                        is Boolean -> deletedRaw
                        is Number -> deletedRaw.toInt() == 1
                        is String -> deletedRaw == "1" || deletedRaw == "true"
                        else -> false
                    }
                    !isDeleted
                }
                
                // A package counts as a trial if its price is 0.0 (a null price is treated as 0.0)
                // or its lowercased name contains any of the four listed words.
                val hasTrialInApi = activePackages.any { pkg ->
                    val priceDouble = pkg.price ?: 0.0
                    val nameLower = pkg.name?.lowercase() ?: ""
                    priceDouble == 0.0 || listOf("trial", "uji coba", "gratis", "free").any { nameLower.contains(it) }
                }
                
                // When no trial is present, a default trial built from the current
                // trialDurationDays is put first; 30 days gives the name "Uji Coba 30 Hari".
                val finalPackages = if (!hasTrialInApi) {
                    val defaultTrial = SubscriptionPackage(
                        "trial_package_default",
                        "Uji Coba $trialDurationDays Hari",
                        trialDurationDays,
                        0.0,
                        0.0,
                        0.0,
                        "Akses Fitur POS & Kasbon, 1 Pengguna, Cetak Struk Bluetooth",
                        false,
                        "Uji Coba",
                        false
                    )
                    listOf(defaultTrial) + activePackages
                } else {
                    activePackages.map { pkg ->
                        val priceDouble = pkg.price ?: 0.0
                        val nameLower = pkg.name?.lowercase() ?: ""
                        // This check uses price 0.0 or only the words trial and uji coba, so a
                        // package matched only by gratis or free passes through unchanged.
                        if (priceDouble == 0.0 || nameLower.contains("trial") || nameLower.contains("uji coba")) {
                            // Every "14" substring becomes the configured day count: "Uji Coba 14
                            // Hari" with 30 becomes "Uji Coba 30 Hari". A name without "14" keeps
                            // its text but still gets the new duration, and a null name gets the
                            // generated one.
                            val patchedName = pkg.name?.replace("14", trialDurationDays.toString()) ?: "Uji Coba $trialDurationDays Hari"
                            pkg.copy(
                                name = patchedName,
                                durationDays = trialDurationDays
                            )
                        } else {
                            pkg
                        }
                    }
                }

                // All four results are published in a single assignment, so collectors see them
                // together.
                _uiState.value = LandingUiState.Success(finalPackages, whatsappNumber, supports, paymentMethodsList)
                
            } catch (e: Exception) {
                // Reached by failures in the packages call, its parsing, or the filter and map
                // steps; failures in the three guarded calls above never get here.
                e.printStackTrace()
                // Fallback to minimal error package for visibility or Starter tier
                val errorPkg = SubscriptionPackage(
                    "error",
                    "Koneksi gagal. Periksa sinyal internet Anda.",
                    30,
                    0.0,
                    0.0,
                    0.0,
                    null,
                    false,
                    null,
                    false
                )
                val starterPkg = SubscriptionPackage(
                    "starter",
                    "Starter Offline",
                    30,
                    0.0,
                    0.0,
                    0.0,
                    null,
                    false,
                    null,
                    false
                )
                // Only the package list is passed, so the WhatsApp number, supports and payment
                // methods gathered before the failure are not included in this state.
                _uiState.value = LandingUiState.Success(listOf(errorPkg, starterPkg))
            }
        }
    }
}
