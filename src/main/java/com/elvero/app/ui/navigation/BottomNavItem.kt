/*
 * Defines the bottom navigation tabs, each pairing a label, an icon and a route string;
 * NavigationGraph registers screens under these same routes, so a tab and its screen are linked
 * only by a matching route.
 */
package com.elvero.app.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Because the class is sealed, only the five objects below can exist as tabs.
 */
sealed class BottomNavItem(
    var title: String, 
    var icon: ImageVector, 
    var route: String
) {
    object Dashboard : BottomNavItem("Beranda", Icons.Default.Dashboard, "dashboard")
    object Orders : BottomNavItem("Pesanan", Icons.Default.Receipt, "orders")
    object Products : BottomNavItem("Produk", Icons.Default.ShoppingBag, "products")
    object Customers : BottomNavItem("Pelanggan", Icons.Default.People, "customers")
    object Settings : BottomNavItem("Pengaturan", Icons.Default.Settings, "settings")
}
