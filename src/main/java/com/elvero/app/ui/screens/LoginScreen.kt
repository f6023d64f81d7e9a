package com.elvero.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun LoginScreen(onNavigateToScreen: (String) -> Unit, onNavigateToRegister: () -> Unit, onBack: () -> Unit) {
    Text("Masuk")
}
