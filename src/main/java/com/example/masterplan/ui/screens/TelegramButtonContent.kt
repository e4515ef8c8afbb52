/*
 * Shows a tinted send icon button in the app bar's navigation slot. Tapping it only sets the
 * caller's showTelegramDialog flag to true. Showing and dismissing the dialog are left to whoever
 * owns that state.
 */
package com.example.masterplan.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

internal class TelegramButtonContent(
    private val showTelegramDialog: MutableState<Boolean>,
) : Function2<Composer, Int, Unit> {
    private val content: @Composable () -> Unit = {
        IconButton(onClick = remember { { showTelegramDialog.value = true } }) {
            Icon(
                Icons.Default.Send,
                contentDescription = "Telegram",
                tint = Color(0xFF229ED9),
            )
        }
    }

    override fun invoke(composer: Composer, changed: Int) = composableBody<(Composer, Int) -> Unit>(content)(composer, changed)
}
