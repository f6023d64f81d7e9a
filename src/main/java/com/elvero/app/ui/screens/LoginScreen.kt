package com.elvero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewmodel.compose.viewModel
import com.elvero.app.data.SessionManager
import com.elvero.app.ui.viewmodels.AuthViewModel
import com.elvero.app.ui.viewmodels.LoginState
import com.elvero.app.utils.BiometricHelper
import com.elvero.app.utils.SecurePrefsManager

@Composable
fun LoginScreen(onNavigateToScreen: (String) -> Unit, onNavigateToRegister: () -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val authViewModel: AuthViewModel = viewModel()
    val loginState by authViewModel.loginState.collectAsState()
    val securePrefs = remember { SecurePrefsManager(context) }
    val biometricAvailable = remember { BiometricHelper(context).isBiometricAvailable() }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var enableBiometric by remember { mutableStateOf(false) }

    LaunchedEffect(loginState) {
        val state = loginState
        if (state is LoginState.Success) {
            SessionManager(context).saveUser(state.userData)
            // Password sign-in with the box ticked keeps these credentials for the biometric one.
            if (enableBiometric && username.isNotBlank()) securePrefs.enableBiometric(username, password)
            authViewModel.resetStates()
            onNavigateToScreen(state.userData.role)
        }
    }

    Column(
        Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Masuk ke Akun", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        OutlinedTextField(value = username, onValueChange = { username = it }, label = { Text("Username") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(
            value = password, onValueChange = { password = it }, label = { Text("Password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth()
        )
        if (biometricAvailable) {
            Row(Modifier.toggleable(enableBiometric) { enableBiometric = it }, verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = enableBiometric, onCheckedChange = null)
                Text("Aktifkan login biometrik")
            }
        }
        (loginState as? LoginState.Error)?.let { Text(it.message, color = MaterialTheme.colorScheme.error) }
        if (loginState is LoginState.Loading) {
            CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
        } else {
            Button(onClick = { authViewModel.login(username.trim(), password) }, enabled = username.isNotBlank() && password.isNotBlank(), modifier = Modifier.fillMaxWidth()) {
                Text("Masuk")
            }
        }
        if (biometricAvailable && securePrefs.isBiometricEnabled()) {
            OutlinedButton(onClick = {
                enableBiometric = false
                authViewModel.biometricLogin(context as FragmentActivity, context)
            }, modifier = Modifier.fillMaxWidth()) { Text("Masuk dengan Biometrik") }
        }
        TextButton(onClick = onNavigateToRegister) { Text("Belum punya toko? Daftar") }
        TextButton(onClick = onBack) { Text("Kembali") }
    }
}
