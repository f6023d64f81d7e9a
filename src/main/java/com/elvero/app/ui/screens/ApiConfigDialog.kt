/*
 * Shows a dialog where the backend base URL can be edited, tested against the server and stored.
 * The field text and a four-case test state (Idle, Testing, Success, Failure) live in remembered
 * Compose state, and editing the field or picking the default resets the state to Idle. The test
 * button builds a throwaway Retrofit client for the typed URL and calls one endpoint on the IO
 * dispatcher. It then turns either a normal return or any exception into a result card. Saving
 * adds a trailing slash if needed, stores the URL through SessionManager, calls
 * ApiClient.initialize, shows a toast and closes through onDismiss.
 */
package com.elvero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elvero.app.data.SessionManager
import com.elvero.app.data.api.ApiClient
import com.elvero.app.data.api.ApiService
import com.elvero.app.data.api.SafeBooleanAdapter
import kotlinx.coroutines.launch

/**
 * onDismiss runs on an outside tap or back press, on Cancel, and at the end of a save.
 */
@Composable
fun ApiConfigDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one SessionManager across recompositions instead of building a new one on
    // each redraw.
    val sessionManager = remember { SessionManager(context) }
    // The scope is tied to this composable, so a test coroutine still running is cancelled once
    // the dialog leaves the composition.
    val coroutineScope = rememberCoroutineScope()

    // This is the target of the reset button, and the field is compared against it to decide
    // whether that button is shown.
    val defaultUrl = "https://backend.example/index.php/api/"
    // Starts from the stored URL, and edits stay local until Save writes them back.
    var baseUrlInput by remember { mutableStateOf(sessionManager.getBaseUrl()) }
    // Holds the outcome of the last test, which drives the result area and disables the test
    // button while it is Testing.
    var testState by remember { mutableStateOf<ConnectionTestState>(ConnectionTestState.Idle) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text("Ubah API Server", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Text(
                    text = "Sesuaikan alamat server backend (Base URL) untuk mempermudah perbaikan dan pengujian API secara terpisah.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                // URL Text Field
                OutlinedTextField(
                    value = baseUrlInput,
                    onValueChange = {
                        baseUrlInput = it
                        testState = ConnectionTestState.Idle // Reset test when edited
                    },
                    label = { Text("Base URL API") },
                    placeholder = { Text("https://backend.example/api/") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    shape = MaterialTheme.shapes.medium
                )

                if (baseUrlInput != defaultUrl) {
                    // Resetting also clears any test result, since that result belonged to the
                    // previous text.
                    TextButton(
                        onClick = {
                            baseUrlInput = defaultUrl
                            testState = ConnectionTestState.Idle
                        },
                        modifier = Modifier.align(Alignment.End),
                        contentPadding = PaddingValues(horizontal = 8.dp)
                    ) {
                        Text("Gunakan Server Default", style = MaterialTheme.typography.bodySmall)
                    }
                }

                // Connection Test Result Area
                when (val state = testState) {
                    ConnectionTestState.Idle -> {
                        // Nothing is shown before a test
                    }
                    // This spinner row stays while the request runs, and the test button below is
                    // disabled for the whole time.
                    ConnectionTestState.Testing -> {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                            Text("Menguji koneksi ke server...", style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                    is ConnectionTestState.Success -> {
                        androidx.compose.material3.Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(
                                containerColor = Color(0xFFE8F5E9),
                                contentColor = Color(0xFF2E7D32)
                            )
                        ) {
                            Row(
                                modifier = Modifier.padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                Icon(imageVector = Icons.Default.CheckCircle, contentDescription = "Sukses", tint = Color(0xFF2E7D32))
                                Column(verticalArrangement = Arrangement.Top) {
                                    Text("Koneksi Berhasil!", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                                    // message is the fixed success text set once the request
                                    // returns without an exception.
                                    Text(state.message, style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    }
                    is ConnectionTestState.Failure -> {
                        androidx.compose.material3.Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(
                                containerColor = Color(0xFFFFEBEE),
                                contentColor = Color(0xFFC62828)
                            )
                        ) {
                            Row(
                                modifier = Modifier.padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                Icon(imageVector = Icons.Default.Error, contentDescription = "Gagal", tint = Color(0xFFC62828))
                                Column(verticalArrangement = Arrangement.Top) {
                                    Text("Koneksi Gagal!", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                                    // error is the exception's localized message, or a fallback
                                    // text when that message is null.
                                    Text(state.error, style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    }
                }

                // Test Connection Button
                Button(
                    onClick = {
                        coroutineScope.launch {
                            // Set first, before any network work, so the spinner appears and the
                            // button disables at once.
                            testState = ConnectionTestState.Testing
                            val testUrl = if (!baseUrlInput.endsWith("/")) "$baseUrlInput/" else baseUrlInput

                            // The builder calls sit inside try, so a URL that
                            // Retrofit.Builder.baseUrl rejects ends up as a Failure card rather
                            // than a crash.
                            try {
                                // Create a temporary Retrofit with our test baseUrl
                                val safeGsonLocal = com.google.gson.GsonBuilder()
                                    .registerTypeAdapter(Boolean::class.java, SafeBooleanAdapter())
                                    .create()

                                // The client is built for each test and never stored, so testing
                                // leaves the shared ApiClient untouched.
                                val tempRetrofit = retrofit2.Retrofit.Builder()
                                    .baseUrl(testUrl)
                                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create(safeGsonLocal))
                                    .build()

                                // Any endpoint would do here: the test passes if the call
                                // completes without an exception, and the response is never read.
                                val tempService = tempRetrofit.create(ApiService::class.java)
                                // Perform a lightweight test fetch (using the subscription packages endpoint)
                                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                                    // withContext moves the network call off the main thread. The
                                    // state assignments after it run back on the scope's
                                    // dispatcher once it returns.
                                    tempService.getSubscriptionPackages()
                                }
                                testState = ConnectionTestState.Success("Server merespon dengan benar dan API terhubung.")
                            } catch (e: Exception) {
                                // The stack trace goes to the log, and the user sees only the
                                // message set below.
                                e.printStackTrace()
                                testState = ConnectionTestState.Failure(e.localizedMessage ?: "Kesalahan koneksi tidak diketahui.")
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = testState != ConnectionTestState.Testing && baseUrlInput.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.secondaryContainer, contentColor = MaterialTheme.colorScheme.onSecondaryContainer),
                    shape = MaterialTheme.shapes.medium
                ) {
                    // The button is enabled only while no test is running and the field is not
                    // blank, so it cannot start two tests at once.
                    Text("Coba Koneksi ke Server", fontWeight = FontWeight.SemiBold)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val finalUrl = if (!baseUrlInput.endsWith("/")) "$baseUrlInput/" else baseUrlInput
                    sessionManager.saveBaseUrl(finalUrl)
                    // Re-initialize the API client
                    ApiClient.initialize(context)
                    android.widget.Toast.makeText(context, "URL API Berhasil disimpan!", android.widget.Toast.LENGTH_SHORT).show()
                    onDismiss()
                },
                enabled = baseUrlInput.isNotBlank()
            ) {
                // Save needs only a non-blank field and ignores testState, so an untested or
                // failed URL is stored too. The trailing slash is added as in the test.
                // ApiClient.initialize is called only after saveBaseUrl has stored the value, and
                // then the toast shows and the dialog closes.
                Text("Simpan")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel closes through onDismiss without calling saveBaseUrl, so edits made in
                // the field are not stored.
                Text("Batal")
            }
        }
    )
}
