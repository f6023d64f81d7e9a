/*
 * Holds one report entry: a tenant's amount, with optional id and creation time.
 */
package com.elvero.app.ui.screens

data class SuperadminReportItem(
    val id: String?,
    val tenantId: String,
    val amount: Double,
    val createdAt: String?
)
