/*
 * Builds the app's top-level Compose navigation graph, starting at a splash route that picks
 * landing, login or a role-specific dashboard. Every screen gets callbacks that call navigate on
 * one shared NavController, and role-driven jumps pop the route they came from so Back cannot
 * return to it. Dark mode state belongs to the caller and is only passed down to the landing and
 * dashboard screens.
 */
package com.elvero.app.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.elvero.app.ui.screens.LandingScreen
import com.elvero.app.ui.screens.LoginScreen
import com.elvero.app.ui.screens.RegisterScreen
import com.elvero.app.ui.screens.SplashScreen
import com.elvero.app.ui.screens.SuperadminDashboardScreen
import com.elvero.app.ui.screens.TenantDashboardScreen
import com.elvero.app.utils.BiometricHelper
import com.elvero.app.utils.SecurePrefsManager

@Composable
fun RootNavigationGraph(
    isDarkMode: Boolean,
    onToggleDarkMode: () -> Unit
) {
    // remember keeps the same controller across recompositions, and every callback below captures
    // it.
    val navController = rememberNavController()

    NavHost(navController = navController, startDestination = "splash") {
        composable("splash") {
            val context = LocalContext.current
            // Wrapped in remember so the helpers are built once for this destination rather than
            // on each recomposition.
            val securePrefs = remember { SecurePrefsManager(context) }
            val biometricHelper = remember { BiometricHelper(context) }
            SplashScreen(onNavigate = { role ->
                // A stored session with biometrics enabled goes through the login screen first
                if (role != null && securePrefs.isBiometricEnabled() && biometricHelper.isBiometricAvailable()) {
                    // All three checks must pass; for example, role "tenant" with biometrics
                    // enabled but unavailable on the device falls through to tenant_dashboard.
                    navController.navigate("login") { popUpTo("splash") { inclusive = true } }
                } else when (role) {
                    // A null role goes to landing, and any role not listed goes to "main". Each
                    // branch pops splash inclusively, so splash leaves the back stack.
                    null -> navController.navigate("landing") { popUpTo("splash") { inclusive = true } }
                    "superadmin" -> navController.navigate("superadmin_dashboard") { popUpTo("splash") { inclusive = true } }
                    "tenant", "staff" -> navController.navigate("tenant_dashboard") { popUpTo("splash") { inclusive = true } }
                    else -> navController.navigate("main") { popUpTo("splash") { inclusive = true } }
                }
            })
        }
        composable("landing") {
            LandingScreen(
                isDarkMode = isDarkMode,
                onToggleDarkMode = onToggleDarkMode,
                onLoginClick = { navController.navigate("login") },
                onRegisterClick = { packageId ->
                    val route = if (packageId != null) "register?packageId=$packageId" else "register"
                    navController.navigate(route) 
                }
            )
        }
        composable("login") {
            // Same role mapping as splash but with no biometric check, and login is popped
            // inclusively.
            LoginScreen(
                onNavigateToScreen = { role -> 
                    when(role) {
                        "superadmin" -> navController.navigate("superadmin_dashboard") { popUpTo("login") { inclusive = true } }
                        "tenant", "staff" -> navController.navigate("tenant_dashboard") { popUpTo("login") { inclusive = true } }
                        else -> navController.navigate("main") { popUpTo("login") { inclusive = true } }
                    }
                },
                onNavigateToRegister = { navController.navigate("register") },
                onBack = { if (!navController.popBackStack()) navController.navigate("landing") { popUpTo("login") { inclusive = true } } }
            )
        }
        // packageId is a nullable query argument, so routes with or without "?packageId=" both
        // land here.
        composable(
            route = "register?packageId={packageId}",
            arguments = listOf(navArgument("packageId") { nullable = true; defaultValue = null; type = NavType.StringType })
        ) { backStackEntry ->
            val packageId = backStackEntry.arguments?.getString("packageId")
            RegisterScreen(
                preselectedPackageId = packageId,
                onNavigateToLogin = { navController.navigate("login") { popUpTo("register") { inclusive = true } } },
                onBack = { if (!navController.popBackStack()) navController.navigate("login") { popUpTo("register") { inclusive = true } } }
            )
        }
        // App receives no navigation callbacks from this graph.
        composable("main") {
            com.elvero.app.ui.App()
        }
        composable("tenant_dashboard") {
            TenantDashboardScreen(
                isDarkMode = isDarkMode,
                onToggleDarkMode = onToggleDarkMode,
                onNavigateToLogin = { navController.navigate("login") { popUpTo("tenant_dashboard") { inclusive = true } } }
            )
        }
        composable("superadmin_dashboard") {
            SuperadminDashboardScreen(
                isDarkMode = isDarkMode,
                onToggleDarkMode = onToggleDarkMode,
                onNavigateToLogin = { navController.navigate("login") { popUpTo("superadmin_dashboard") { inclusive = true } } }
            )
        }
    }
}
