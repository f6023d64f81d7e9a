package com.elvero.app.ui.screens

import androidx.compose.foundation.ScrollState

// Scroll beranimasi ke posisi yang diberikan
private suspend fun animateScrollToPosition(scrollState: ScrollState, pos: Float) {
    // toInt drops the fraction, so 120.9 scrolls to pixel 120.
    scrollState.animateScrollTo(pos.toInt())
}
