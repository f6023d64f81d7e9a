package com.elvero.app.ui.screens

import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Whole rupiah with Indonesian grouping, without the currency: 15000.0 gives "15.000".
 */
fun formatCurrency(amount: Double): String =
    NumberFormat.getNumberInstance(Locale("in", "ID")).apply { maximumFractionDigits = 0 }.format(amount)

/**
 * The amount with its currency: 15000.0 gives "Rp 15.000".
 */
fun formatRupiah(amount: Double): String = "Rp " + formatCurrency(amount)

/**
 * Days left until a "yyyy-MM-dd HH:mm:ss" (or "yyyy-MM-dd") end date, counted in started days.
 */
fun getRemainingDays(endsAt: String?): String {
    if (endsAt.isNullOrBlank()) return "Belum Aktif"
    val end = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd").firstNotNullOfOrNull { pattern ->
        try { SimpleDateFormat(pattern, Locale.getDefault()).parse(endsAt) } catch (e: Exception) { null }
    } ?: return "-"
    val millisLeft = end.time - Date().time
    if (millisLeft <= 0) return "Kedaluwarsa"
    return "Sisa ${(millisLeft + TimeUnit.DAYS.toMillis(1) - 1) / TimeUnit.DAYS.toMillis(1)} hari"
}
