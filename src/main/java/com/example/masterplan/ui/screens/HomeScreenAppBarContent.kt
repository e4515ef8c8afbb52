/*
 * Builds a white, center-aligned top app bar titled "Master Plan", with the Telegram button as its
 * navigation icon and the overflow actions on the right. It keeps no state of its own and passes
 * its six constructor values on unchanged. showTelegramDialog goes to TelegramButtonContent and
 * the other five go to AppBarActionsContent, so the menu and dialogs stay under the control of
 * whoever created those holders.
 */
package com.example.masterplan.ui.screens

import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

import com.example.masterplan.ui.theme.textPrimary

/**
 * The opt-in is needed because CenterAlignedTopAppBar and TopAppBarDefaults are marked
 * experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal class HomeScreenAppBarContent(
    private val showTelegramDialog: MutableState<Boolean>,
    private val showMenu: MutableState<Boolean>,
    private val onNavigateToSubscription: () -> Unit,
    private val onNavigateToSettings: () -> Unit,
    private val updateAvailable: State<Boolean>,
    private val showLogoutDialog: MutableState<Boolean>,
): Function2<Composer, Int, Unit> {
    private val content: @Composable () -> Unit = {
        CenterAlignedTopAppBar(
            title = { Text("Master Plan") },
            navigationIcon = { TelegramButtonContent(showTelegramDialog)(currentComposer, 0) },
            actions = { AppBarActionsContent(
                showMenu,
                onNavigateToSubscription,
                onNavigateToSettings,
                updateAvailable,
                showLogoutDialog,
            )(this, currentComposer, 0) },
            colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                containerColor = Color.White,
                titleContentColor = textPrimary,
            ),
        )
    }

    /**
     * Uses the same pattern as the other content classes: the content lambda goes through
     * composableBody, and the composer and flags pass straight through.
     */
    override fun invoke(composer: Composer, changed: Int) = composableBody<(Composer, Int) -> Unit>(content)(composer, changed)
}
