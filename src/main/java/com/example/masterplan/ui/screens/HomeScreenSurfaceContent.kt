/*
 * Wraps the home app bar in a white Surface with 2 dp shadow elevation and 1 dp tonal elevation,
 * which raises the bar above the content below. Every constructor value is forwarded to
 * HomeScreenAppBarContent in the same order. Because those arguments are positional, reordering
 * either constructor would silently swap same-typed holders such as showMenu and showLogoutDialog.
 */
package com.example.masterplan.ui.screens

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class HomeScreenSurfaceContent(
    private val showTelegramDialog: MutableState<Boolean>,
    private val showMenu: MutableState<Boolean>,
    private val onNavigateToSubscription: () -> Unit,
    private val onNavigateToSettings: () -> Unit,
    private val updateAvailable: State<Boolean>,
    private val showLogoutDialog: MutableState<Boolean>,
): Function2<Composer, Int, Unit> {
    private val content: @Composable () -> Unit = {
        Surface(
            color = Color.White,
            shadowElevation = 2.dp,
            tonalElevation = 1.dp,
            content = { HomeScreenAppBarContent(
                showTelegramDialog,
                showMenu,
                onNavigateToSubscription,
                onNavigateToSettings,
                updateAvailable,
                showLogoutDialog,
            )(currentComposer, 0) },
        )
    }

    /**
     * The composer and change flags pass through to the lambda returned by composableBody
     * unchanged.
     */
    override fun invoke(composer: Composer, changed: Int) = composableBody<(Composer, Int) -> Unit>(content)(composer, changed)
}
