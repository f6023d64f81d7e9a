package com.elvero.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.elvero.app.ui.screens.MainScreen

// Destination content for the main screen in the root graph
object RootNavigationDestinations {
    /**
     * The back stack entry is ignored because MainScreen takes no arguments.
     */
    internal val mainScreen: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        MainScreen()
    }
}
