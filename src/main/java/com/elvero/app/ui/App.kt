package com.elvero.app.ui

import androidx.compose.runtime.Composable
import com.elvero.app.ui.screens.MainScreen

@Composable
fun App() {
    MainScreen()
}
