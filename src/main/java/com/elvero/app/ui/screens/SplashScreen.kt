package com.elvero.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.elvero.app.R
import com.elvero.app.data.SessionManager

/**
 * Hands the saved session's role (null without a session) to the navigation graph.
 */
@Composable
fun SplashScreen(onNavigate: (String?) -> Unit) {
    val context = LocalContext.current
    LaunchedEffect(Unit) {
        onNavigate(SessionManager(context).getUser()?.role)
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
    }
}
