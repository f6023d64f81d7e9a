/*
 * A store's dashboard: one screen whose tab row picks which section is shown. The tenant id and
 * token come from SessionManager once, and each section gets them together with the view model.
 * TenantDashboardEffects runs for as long as the screen is shown: it reloads the dashboard on a
 * fixed period and turns the view model's events into toasts, payment pages and notifications.
 * TenantDashboardContent turns the collected state into a spinner, an error with retry, or the
 * chosen section. DashboardFrame holds the top bar and the tabs, and the selected index lives in
 * the screen.
 */
package com.elvero.app.ui.screens

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.elvero.app.data.SessionManager
import com.elvero.app.ui.viewmodels.DashboardState
import com.elvero.app.ui.viewmodels.TenantViewModel
import com.elvero.app.utils.NotificationHelper
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** How often the dashboard is reloaded; new orders and chats are found by these loads. */
const val DASHBOARD_REFRESH_MILLIS = 15_000L

/**
 * The tab order must match the index branches in TenantDashboardScreen, where 0 is the summary and
 * 7 is the settings.
 */
private val tenantSections = listOf("Ringkasan", "Kasir", "Pesanan", "Produk", "Pelanggan", "Kasbon", "Keuangan", "Pengaturan")

/**
 * The store's dashboard for its owner and staff: one screen whose sections are chosen by tabs.
 */
@Composable
fun TenantDashboardScreen(isDarkMode: Boolean, onToggleDarkMode: () -> Unit, onNavigateToLogin: () -> Unit) {
    val context = LocalContext.current
    val viewModel: TenantViewModel = viewModel()
    val session = remember { SessionManager(context) }
    // An empty string stands in when the session holds no value, and it is passed on unchanged.
    val tenantId = remember { session.getTenantId() ?: "" }
    val token = remember { session.getToken() ?: "" }
    val state by viewModel.dashboardState.collectAsState()
    // rememberSaveable keeps the chosen tab across configuration changes such as rotation.
    var section by rememberSaveable { mutableStateOf(0) }

    // Starts the refresh loop and the event collectors, keyed on tenantId.
    TenantDashboardEffects(viewModel, tenantId, token)

    // The store's name appears only once the state is Success; loading and errors show the fixed
    // title.
    DashboardFrame(
        title = (state as? DashboardState.Success)?.tenant?.name ?: "Dashboard Toko",
        isDarkMode = isDarkMode,
        onToggleDarkMode = onToggleDarkMode,
        onLogout = {
            session.logout()
            viewModel.clear()
            onNavigateToLogin()
        },
        sections = tenantSections,
        section = section,
        onSectionChange = { section = it }
    ) {
        // Sections run only with a loaded Success state. Any index past 6 falls to the settings
        // section.
        TenantDashboardContent(viewModel, tenantId, token) { success ->
            when (section) {
                0 -> OverviewSection(viewModel, success, tenantId, token)
                1 -> CashierSection(viewModel, success, tenantId, token)
                2 -> OrdersSection(viewModel, success, tenantId, token)
                3 -> ProductsSection(viewModel, success, tenantId, token)
                4 -> CustomersSection(viewModel, success, tenantId, token)
                5 -> KasbonSection(viewModel, success, tenantId, token)
                6 -> FinanceSection(viewModel, success, tenantId, token)
                else -> StoreSettingsSection(viewModel, success, tenantId, token)
            }
        }
    }
}

/**
 * A dashboard's top bar (title, dark mode, logout) and its row of section tabs above the content.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardFrame(
    title: String,
    isDarkMode: Boolean,
    onToggleDarkMode: () -> Unit,
    onLogout: () -> Unit,
    sections: List<String>,
    section: Int,
    onSectionChange: (Int) -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // The Scaffold's inner padding keeps the tabs and content below the top bar.
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(title) },
            actions = {
                IconButton(onClick = onToggleDarkMode) {
                    // The icon shows the mode a tap switches to, not the current one.
                    Icon(if (isDarkMode) Icons.Default.LightMode else Icons.Default.DarkMode, contentDescription = if (isDarkMode) "Mode Terang" else "Mode Gelap")
                }
                IconButton(onClick = onLogout) { Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = "Keluar") }
            }
        )
    }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // A scrollable row, because eight tab titles need not fit the screen width.
            // edgePadding 0 starts the first tab at the edge.
            ScrollableTabRow(selectedTabIndex = section, edgePadding = 0.dp) {
                sections.forEachIndexed { index, sectionTitle ->
                    Tab(selected = section == index, onClick = { onSectionChange(index) }, text = { Text(sectionTitle) })
                }
            }
            // The content is laid out in the same column, under the tabs.
            content()
        }
    }
}

/**
 * The loading and error states of the dashboard, or the given content once it has loaded.
 */
@Composable
fun TenantDashboardContent(viewModel: TenantViewModel, tenantId: String, token: String, content: @Composable (DashboardState.Success) -> Unit) {
    // Collects the state itself, so it stays in step with the view model whatever the caller has
    // collected.
    when (val current = viewModel.dashboardState.collectAsState().value) {
        DashboardState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        is DashboardState.Error -> Column(Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(current.message, color = MaterialTheme.colorScheme.error)
            // Retry asks for one extra load; the periodic loop in TenantDashboardEffects keeps
            // running anyway.
            Button(onClick = { viewModel.loadDashboard(tenantId, token) }) { Text("Coba Lagi") }
        }
        is DashboardState.Success -> Column(Modifier.fillMaxSize()) {
            // An offline Success still shows its content, with a banner above it.
            if (current.isOffline) Text("Mode Offline", color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp))
            content(current)
        }
    }
}

/**
 * What runs while a tenant's dashboard is shown: the periodic load, the toasts, the payment-gateway
 * pages, and notifications of new orders and chats.
 */
@Composable
fun TenantDashboardEffects(viewModel: TenantViewModel, tenantId: String, token: String) {
    val context = LocalContext.current
    // The result is ignored. A refusal is handled when notifying, where NotificationHelper returns
    // early or catches SecurityException.
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // Everything below shares this one coroutine. A new tenantId cancels the collectors and the
    // loop and starts them again, and leaving the composition cancels them all.
    LaunchedEffect(tenantId) {
        // The POST_NOTIFICATIONS runtime permission exists only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        viewModel.syncReadChats(context)
        viewModel.loadCancelledOrders(tenantId, context)
        // Each collector runs in its own child coroutine and is launched before the loop. The
        // while loop never returns, so code placed after it would never run.
        launch { viewModel.toastEvent.collect(MessageToastCollector(context)) }
        launch { viewModel.paymentUrlEvent.collect(PaymentGatewayOpener(context)) }
        // A new NotificationHelper is made for each event. Every new-order notice has the same
        // fixed text, whatever the order.
        launch { viewModel.newOrderEvent.collect { NotificationHelper(context).showNotification("Pesanan Baru", "Ada pesanan baru masuk!") } }
        launch { viewModel.newChatEvent.collect { message -> NotificationHelper(context).showNotification("Pesan Baru", message) } }
        // This runs until the effect is cancelled. The first load is immediate, and each later
        // load waits DASHBOARD_REFRESH_MILLIS after the previous loadDashboard call returns.
        while (true) {
            viewModel.loadDashboard(tenantId, token)
            delay(DASHBOARD_REFRESH_MILLIS)
        }
    }
}
