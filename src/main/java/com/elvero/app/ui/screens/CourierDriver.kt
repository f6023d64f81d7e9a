package com.elvero.app.ui.screens

/**
 * Private at top level, so only code in this file can use it.
 */
internal data class CourierDriver(
    val name: String,
    val phone: String,
    val plate: String,
    val photo: String,
)
