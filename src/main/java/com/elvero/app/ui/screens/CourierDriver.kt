package com.elvero.app.ui.screens

/**
 * The driver that the courier service assigned to an order.
 */
internal data class CourierDriver(
    val name: String,
    val phone: String,
    val plate: String,
    val photo: String,
)
