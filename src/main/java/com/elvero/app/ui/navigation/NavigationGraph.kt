/*
 * Builds the tab navigation graph, registering one screen per BottomNavItem route on the given
 * controller, so navigating to a tab's route shows its screen.
 */
package com.elvero.app.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.elvero.app.ui.screens.CustomersScreen
import com.elvero.app.ui.screens.DashboardScreen
import com.elvero.app.ui.screens.OrdersScreen
import com.elvero.app.ui.screens.ProductsScreen
import com.elvero.app.ui.screens.SettingsScreen

@Composable
fun NavigationGraph(navController: NavHostController) {
    // Dashboard is the start destination, so it shows first and forms the base of the back stack.
    NavHost(navController, BottomNavItem.Dashboard.route) {
        composable(BottomNavItem.Dashboard.route) { DashboardScreen() }
        composable(BottomNavItem.Orders.route) { OrdersScreen() }
        composable(BottomNavItem.Products.route) { ProductsScreen() }
        composable(BottomNavItem.Customers.route) { CustomersScreen() }
        composable(BottomNavItem.Settings.route) { SettingsScreen() }
    }
}
