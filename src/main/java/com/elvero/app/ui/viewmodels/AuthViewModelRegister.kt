/*
 * Registers a new store account as a chain of network calls: it optionally uploads a payment-proof
 * image, registers the tenant, then the user, and, when a package with an id is chosen, logs in
 * and submits a subscription request. One tenantId is generated up front and sent with every call.
 * Each failing step writes RegisterState.Error to _registerState and returns, so later steps never
 * run, though records made by earlier calls stay on the server. _trialDurationState supplies the
 * fallback duration, and _paymentUrlEvent carries any gateway URL returned by the subscription
 * call.
 */
package com.elvero.app.ui.viewmodels

import android.content.Context
import android.net.Uri
import com.google.gson.JsonParser
import com.elvero.app.data.api.ApiClient
import com.elvero.app.data.models.LoginRequest
import com.elvero.app.data.models.SubscriptionPackage
import com.elvero.app.data.models.SubscriptionRequest
import com.elvero.app.data.models.TenantRegistrationRequest
import com.elvero.app.data.models.UserRegistrationRequest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import kotlin.io.readBytes
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException

/**
 * Must run inside a coroutine; the inputs are passed on as given, with no checks here.
 */
suspend fun AuthViewModel.performRegister(
    paymentProofUri: Uri?,
    context: Context?,
    selectedPackage: SubscriptionPackage?,
    storeName: String,
    ownerName: String,
    username: String,
    password: String,
    paymentMethodId: String?,
    paymentMethodName: String?
) {
    try {
        var paymentProofUrl: String? = null

        // Generated once and reused for the upload, tenant, user and subscription calls.
        val tenantId = UUID.randomUUID().toString()
        // Gunakan deviceId statis untuk semua pendaftaran
        val deviceId = "android-app"

        // 0. Upload Payment Proof if available
        if (paymentProofUri != null && context != null) {
            // An upload failure ends registration before any tenant is created. If openInputStream
            // returns null, the upload is skipped and paymentProofUrl stays null.
            try {
                val inputStream = context.contentResolver.openInputStream(paymentProofUri)
                inputStream?.use { stream ->
                    val bytes = stream.readBytes()
                    val requestFile = bytes.toRequestBody("image/*".toMediaTypeOrNull())
                    val body = MultipartBody.Part.createFormData("image", "proof.jpg", requestFile)
                    val textMediaType = "text/plain".toMediaTypeOrNull()
                    val tIdBody = tenantId.toRequestBody(textMediaType)
                    val typeBody = "subscriptions".toRequestBody(textMediaType)

                    val uploadResp = ApiClient.instance.uploadImage(tIdBody, typeBody, body)
                    // An unsuccessful response or a null url leaves paymentProofUrl null, and
                    // registration carries on without a proof URL.
                    if (uploadResp.success && uploadResp.url != null) {
                        paymentProofUrl = uploadResp.url
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                _registerState.value = RegisterState.Error("Gagal mengunggah bukti pembayaran. Coba lagi.")
                return
            }
        }

        // Calculate subscription end date based on selected package's duration, or the trial duration
        val durationDaysNum = selectedPackage?.durationDays
        // The package's durationDays wins; otherwise the trial duration is used. With durationDays
        // 30, the end date is 30 days after the current moment, keeping the time of day.
        val daysToAdd = durationDaysNum ?: _trialDurationState.value
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_YEAR, daysToAdd)
        val sdfTimestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        // Despite its name, this holds the formatted text in the default locale, not a number.
        val subscriptionEndsAtToNumber = sdfTimestamp.format(calendar.time)

        // A missing package, or a null price, counts as free. This flag picks the tenant status
        // ("pending" or "active") and, later, the subscription status ("pending" or "approved").
        val isPaidPackage = selectedPackage != null && (selectedPackage.price ?: 0.0) > 0.0

        // 1. Daftar Tenant
        val tenantReq = TenantRegistrationRequest(
            tenantId,
            UUID.randomUUID().toString(),
            storeName,
            ownerName,
            username,
            password,
            if (isPaidPackage) "pending" else "active",
            deviceId,
            subscriptionEndsAtToNumber,
            false
        )
        val tenantRes = ApiClient.instance.registerTenant(tenantReq)

        if (!tenantRes.success) {
            // The server's error field is preferred, then its message, then the fixed text.
            val err = tenantRes.error ?: tenantRes.message ?: "Gagal mendaftarkan tenant"
            _registerState.value = RegisterState.Error(err)
            return
        }

        // 2. Daftar User
        val userReq = UserRegistrationRequest(
            id = UUID.randomUUID().toString(),
            username = username,
            password = password,
            role = "tenant",
            name = ownerName,
            tenantId = tenantId,
            deviceId = deviceId
        )
        val userRes = ApiClient.instance.registerUser(userReq)

        if (!userRes.success) {
            val err = userRes.error ?: userRes.message ?: "Gagal mendaftarkan user"
            _registerState.value = RegisterState.Error(err)
            return
        }

        // Without a package id, the subscription steps are skipped and the code goes straight to
        // Success.
        if (selectedPackage?.id != null) {
            // Dapatkan token untuk SaaS Subscription call
            var bearerToken: String? = null
            // A failed login is swallowed, and a missing token falls back to the fixed header
            // below.
            try {
                val loginRes = ApiClient.instance.login(
                    LoginRequest(
                        username = username,
                        password = password,
                        deviceId = deviceId
                    )
                )
                bearerToken = loginRes.data?.token
            } catch (e: Exception) {
                bearerToken = null
            }

            val savedDbToken = "Bearer public"

            val headerToken = if (bearerToken != null) "Bearer $bearerToken" else savedDbToken

            // 3. Tembak API SaaS Pendaftaran Langganan
            try {
                // Hitung total harga akhir (price - discount + tax)
                val basePrice = selectedPackage?.price ?: 0.0
                val discount = selectedPackage?.discount ?: 0.0
                val taxRate = selectedPackage?.taxRate ?: 0.0

                // Discount and tax are percentages, and the tax applies after the discount. For
                // price 100000, discount 10 and taxRate 11: 90000 discounted, 9900 tax, 99900
                // final.
                val discountedAmount = basePrice - (basePrice * discount / 100.0)
                val taxAmount = discountedAmount * taxRate / 100.0
                val finalPrice = discountedAmount + taxAmount

                val subReq = SubscriptionRequest(
                    tenantId = tenantId,
                    packageId = selectedPackage?.id!!,
                    paymentMethodId = paymentMethodId,
                    amount = finalPrice,
                    paymentProofUrl = paymentProofUrl,
                    status = if (isPaidPackage) "pending" else "approved"
                )
                val subRes = ApiClient.instance.addSubscriptionRequest(headerToken, subReq)
                // Comparing to false means a null success value is not treated as a failure.
                if (subRes.success == false) {
                    _registerState.value = RegisterState.Error(subRes.error ?: "Toko terdaftar, tetapi pengajuan langganan gagal. Hubungi admin.")
                    return
                }

                // Periksa apakah ada payment_gateway_url dan kirim lewat event
                val responseData = subRes.data
                // The key must exist and be non-null before asString is called; the URL is then
                // emitted for collectors of _paymentUrlEvent.
                if (responseData != null && responseData.isJsonObject && responseData.asJsonObject.has("payment_gateway_url") && !responseData.asJsonObject.get("payment_gateway_url").isJsonNull) {
                    val gatewayUrl = responseData.asJsonObject.get("payment_gateway_url").asString
                    _paymentUrlEvent.emit(gatewayUrl)
                }
            } catch (e: Exception) {
                // Any exception from this block, including an HttpException from the subscription
                // call, lands here rather than in the outer handler, because the tenant and user
                // already exist.
                e.printStackTrace()
                _registerState.value = RegisterState.Error("Toko terdaftar, tetapi pengajuan langganan gagal. Hubungi admin.")
                return
            }
        }

        // Unlike isPaidPackage, this also treats a package as unpaid when its name contains
        // "trial" in any letter case.
        val isPaidStart = selectedPackage != null && (selectedPackage.price ?: 0.0) > 0.0 && selectedPackage.name?.lowercase()?.contains("trial") != true
        val basePriceStart = selectedPackage?.price ?: 0.0
        val discountStart = selectedPackage?.discount ?: 0.0
        val taxRateStart = selectedPackage?.taxRate ?: 0.0
        // This repeats the formula used for the subscription amount, outside that block, so a
        // price summary is produced even when the package has no id.
        val discAmtStart = basePriceStart - (basePriceStart * discountStart / 100.0)
        val taxAmtStart = discAmtStart * taxRateStart / 100.0
        val finalPriceStart = discAmtStart + taxAmtStart

        _registerState.value = RegisterState.Success(
            isPaid = isPaidStart,
            storeName = storeName,
            ownerName = ownerName,
            packageName = selectedPackage?.name ?: "",
            originalPrice = basePriceStart,
            discountPercent = discountStart,
            price = finalPriceStart,
            paymentMethodName = paymentMethodName ?: ""
        )

    } catch (e: HttpException) {
        // This handler receives HTTP errors from the tenant and user registration calls. The body
        // is read as a JSON object, taking "error" first and then "message".
        val errBody = e.response()?.errorBody()?.string()
        val clearMsg = try {
            if (!errBody.isNullOrBlank()) {
                val jsonParsed = JsonParser.parseString(errBody).asJsonObject
                jsonParsed.get("error")?.asString ?: jsonParsed.get("message")?.asString
            } else null
        } catch (ex: Exception) {
            // A body that cannot be parsed, or is not a JSON object, falls back to the default
            // message.
            null
        }
        _registerState.value = RegisterState.Error(clearMsg ?: "Username sudah terdaftar atau terjadi kesalahan pendaftaran.")
    } catch (e: Exception) {
        // Any other exception outside the inner handlers, such as a network failure, is reported
        // as a connection problem.
        _registerState.value = RegisterState.Error("Koneksi gagal. Periksa sinyal internet Anda.")
    }
}
