package com.elvero.app.ui.screens

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState

// Expands the GW type selector once a press on the field is released.
internal suspend fun expandedGwTypeEffect(
    interactionSource: MutableInteractionSource,
    expandedGwType: MutableState<Boolean>
) = interactionSource.interactions.collect {
    // Only a completed press opens the selector. A cancelled press leaves it closed, and
    // collection suspends until cancelled.
    if (it is PressInteraction.Release) {
        expandedGwType.value = true
    }
}
