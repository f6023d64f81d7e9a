package com.elvero.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RegisterScreen(preselectedPackageId: String?, onNavigateToLogin: () -> Unit, onBack: () -> Unit) {
    Text("Daftar Toko")
}
