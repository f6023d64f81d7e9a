/*
 * Checks whether the device can authenticate with a biometric, and shows the system biometric
 * prompt with the outcome passed to three callbacks. The two methods are independent, so a caller
 * checks availability before prompting.
 */
package com.elvero.app.utils

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

class BiometricHelper(private val context: Context) {

    /**
     * Accepts the weak biometric class. Any other canAuthenticate result, such as no hardware or
     * nothing enrolled, gives false.
     */
    fun isBiometricAvailable(): Boolean =
        BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS

    fun showBiometricPrompt(
        activity: FragmentActivity,
        onSuccess: () -> Unit,
        onError: (Int, CharSequence) -> Unit,
        onFailed: () -> Unit
    ) {
        // onFailed reports an unrecognised attempt while the prompt stays open. onError reports
        // the prompt ending, and a press on the "Batal" button also arrives there.
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess()
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = onError(errorCode, errString)
            override fun onAuthenticationFailed() = onFailed()
        }
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Login Biometrik")
            .setSubtitle("Gunakan sidik jari atau wajah untuk masuk")
            .setNegativeButtonText("Batal")
            .build()
        // The main executor delivers every callback on the main thread.
        BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback).authenticate(promptInfo)
    }
}
