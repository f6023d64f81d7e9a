package com.elvero.app.ui.screens

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.elvero.app.MainActivity
import com.elvero.app.data.SessionManager
import com.elvero.app.ui.navigation.BottomNavItem
import com.elvero.app.ui.navigation.NavigationGraph
import com.elvero.app.ui.viewmodels.DashboardState
import com.elvero.app.ui.viewmodels.TenantViewModel

private val bottomNavItems = listOf(BottomNavItem.Dashboard, BottomNavItem.Orders, BottomNavItem.Products, BottomNavItem.Customers, BottomNavItem.Settings)

/**
 * The app of the roles other than superadmin, tenant and staff: the tenant dashboard's sections on
 * the signed-in user's store, one per bottom-bar tab.
 */
@Composable
fun MainScreen() {
    val navController = rememberNavController()
    val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route
    val session = rememberTenantSession()
    TenantDashboardEffects(session.viewModel, session.tenantId, session.token)
    Scaffold(bottomBar = {
        NavigationBar {
            bottomNavItems.forEach { item ->
                NavigationBarItem(
                    selected = currentRoute == item.route,
                    onClick = {
                        navController.navigate(item.route) {
                            popUpTo(BottomNavItem.Dashboard.route)
                            launchSingleTop = true
                        }
                    },
                    icon = { Icon(item.icon, contentDescription = null) },
                    label = { Text(item.title) }
                )
            }
        }
    }) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) { NavigationGraph(navController) }
    }
}

private class TenantSession(val viewModel: TenantViewModel, val tenantId: String, val token: String)

/**
 * One TenantViewModel for all the tabs, kept by the activity, with the saved session's store.
 */
@Composable
private fun rememberTenantSession(): TenantSession {
    val context = LocalContext.current
    val viewModel: TenantViewModel = viewModel(viewModelStoreOwner = context as ComponentActivity)
    val session = remember { SessionManager(context) }
    return remember { TenantSession(viewModel, session.getTenantId() ?: "", session.getToken() ?: "") }
}

@Composable
private fun TenantTab(section: @Composable (TenantViewModel, DashboardState.Success, String, String) -> Unit) {
    val session = rememberTenantSession()
    TenantDashboardContent(session.viewModel, session.tenantId, session.token) { state ->
        section(session.viewModel, state, session.tenantId, session.token)
    }
}

@Composable
fun DashboardScreen() = TenantTab { viewModel, state, tenantId, token -> OverviewSection(viewModel, state, tenantId, token) }

@Composable
fun OrdersScreen() = TenantTab { viewModel, state, tenantId, token -> OrdersSection(viewModel, state, tenantId, token) }

@Composable
fun ProductsScreen() = TenantTab { viewModel, state, tenantId, token -> ProductsSection(viewModel, state, tenantId, token) }

@Composable
fun CustomersScreen() = TenantTab { viewModel, state, tenantId, token -> CustomersSection(viewModel, state, tenantId, token) }

/**
 * The local category list that SessionManager keeps, and signing out.
 */
@Composable
fun SettingsScreen() {
    val context = LocalContext.current
    val session = remember { SessionManager(context) }
    var categories by remember { mutableStateOf(session.getCustomCategories()) }
    var newCategory by remember { mutableStateOf("") }
    fun save(updated: List<String>) {
        categories = updated
        session.saveCustomCategories(updated)
    }
    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Text("Kategori Lokal", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold) }
        items(categories) { category ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(category, Modifier.weight(1f))
                IconButton(onClick = { save(categories - category) }) { Icon(Icons.Default.Delete, contentDescription = "Hapus $category") }
            }
        }
        item {
            OutlinedTextField(newCategory, { newCategory = it }, label = { Text("Kategori Baru") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Button(onClick = {
                save(categories + newCategory.trim())
                newCategory = ""
            }, enabled = newCategory.isNotBlank() && newCategory.trim() !in categories) { Text("Tambah Kategori") }
        }
        item {
            OutlinedButton(onClick = {
                session.logout()
                // A fresh start of the app, which opens without a session.
                val activity = context as ComponentActivity
                activity.startActivity(Intent(activity, MainActivity::class.java))
                activity.finish()
            }, modifier = Modifier.fillMaxWidth()) { Text("Keluar") }
        }
    }
}
