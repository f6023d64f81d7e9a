/*
 * Collects a flow of URL strings and opens each one with an ACTION_VIEW intent, so the system
 * picks an app to show it.
 */
package com.elvero.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

internal class PaymentGatewayOpener(private val context: Context) :
    FlowCollector<String> {
    override suspend fun emit(url: String) {
        // An exception from parsing or from starting the activity, such as when no app handles the
        // URI, ends as a short toast and does not reach the collecting coroutine.
        try {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(url)
            )
            context.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(
                context,
                "Gagal membuka payment gateway",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
