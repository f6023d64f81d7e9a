package com.elvero.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun MainScreen() {
    Text("Beranda")
}

@Composable
fun DashboardScreen() {
    Text("Beranda")
}

@Composable
fun OrdersScreen() {
    Text("Pesanan")
}

@Composable
fun ProductsScreen() {
    Text("Produk")
}

@Composable
fun CustomersScreen() {
    Text("Pelanggan")
}

@Composable
fun SettingsScreen() {
    Text("Pengaturan")
}
