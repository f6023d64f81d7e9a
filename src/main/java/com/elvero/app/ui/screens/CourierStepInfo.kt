package com.elvero.app.ui.screens

/**
 * Visible only within this file; done marks a finished step.
 */
internal data class CourierStepInfo(
    val label: String,
    val desc: String,
    val done: Boolean,
)
