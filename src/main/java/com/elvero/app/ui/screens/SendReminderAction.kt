/*
 * When invoked, looks up the group's customer by exact name in the dashboard state and opens a
 * WhatsApp send link. The link carries a reminder about the group's kasbon total. A missing or
 * blank phone, or any failure while building or launching the intent, ends in a toast instead.
 */
package com.elvero.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.elvero.app.ui.viewmodels.DashboardState
import java.net.URLEncoder

internal class SendReminderAction(val state: DashboardState.Success, val context: Context, val group: KasbonGroup) : () -> Unit {
        override fun invoke() {
            // find returns the first customer with that exact name, so duplicate names resolve to
            // the earliest one.
            val cust = state.allCustomers.find { it.name == group.customerName }
            val phone = cust?.phone
            if (phone.isNullOrBlank()) {
                Toast.makeText(context, "Nomor WA pelanggan tidak ditemukan", Toast.LENGTH_SHORT).show()
            } else {
                try {
                    val cleanPhone = phone.replace(Regex("[^0-9]"), "")
                    // Example: "(0812) 3456" is stripped to "08123456", then the leading 0 becomes
                    // 62, giving "628123456".
                    val wPhone = if (cleanPhone.startsWith("0")) "62" + cleanPhone.substring(1) else cleanPhone
                    
                    val tName = state.tenant?.name ?: "kami"
                    val msg = "Halo ${group.customerName}, ini pesan dari outlet *$tName* untuk mengingatkan tagihan kasbon Anda dengan total sebesar *Rp ${formatCurrency(group.total)}*. Mohon segera dilunasi ya.\n\nTerima kasih!"
                    
                    // The message is URL-encoded so spaces, asterisks and newlines survive as one
                    // query parameter.
                    val url = "https://api.whatsapp.com/send?phone=$wPhone&text=${URLEncoder.encode(msg, "UTF-8")}"
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    context.startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(context, "Gagal membuka WhatsApp", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
