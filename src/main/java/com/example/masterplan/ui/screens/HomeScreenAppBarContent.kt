package com.example.masterplan.ui.screens

import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

import com.example.masterplan.ui.theme.textPrimary

/**
 * Builds the centered top bar with the Telegram button on the left and the overflow menu on the
 * right. All of them share the state passed in from the home screen.
 */
internal class HomeScreenAppBarContent(
    private val showTelegramDialog: MutableState<Boolean>,
    private val showMenu: MutableState<Boolean>,
    private val onNavigateToSubscription: () -> Unit,
    private val onNavigateToSettings: () -> Unit,
    private val updateAvailable: State<Boolean>,
    private val showLogoutDialog: MutableState<Boolean>,
): @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The bar's container is white to match the surrounding Surface, so the bar blends with
        // its shadowed background.
        CenterAlignedTopAppBar(
            title = { Text("Master Plan") },
            navigationIcon = TelegramButtonContent(showTelegramDialog),
            actions = AppBarActionsContent(
                showMenu,
                onNavigateToSubscription,
                onNavigateToSettings,
                updateAvailable,
                showLogoutDialog,
            ),
            colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                containerColor = Color.White,
                titleContentColor = textPrimary,
            ),
        )
    }
}
