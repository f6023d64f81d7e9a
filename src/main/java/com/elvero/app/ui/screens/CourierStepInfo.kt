package com.elvero.app.ui.screens

/**
 * One step of an order's delivery by the courier service; done marks a finished step.
 */
internal data class CourierStepInfo(
    val label: String,
    val desc: String,
    val done: Boolean,
)
