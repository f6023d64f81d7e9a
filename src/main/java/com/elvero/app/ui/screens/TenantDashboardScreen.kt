package com.elvero.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun TenantDashboardScreen(isDarkMode: Boolean, onToggleDarkMode: () -> Unit, onNavigateToLogin: () -> Unit) {
    Text("Dashboard Toko")
}
