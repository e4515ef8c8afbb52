/*
 * Lists the overflow menu entries and turns each tap into state changes or navigation. The two
 * navigation items close the menu through dismissMenuAndRun and then call their callback. The
 * logout item closes the menu and sets showLogoutDialog for the owner to act on, and a divider
 * plus an update entry appear only while updateAvailable is true. All writes go to MutableState
 * holders supplied by the caller, and those holders also drive the dropdown in
 * AppBarActionsContent.
 */
package com.example.masterplan.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.example.masterplan.ui.theme.dividerGray

internal class OverflowMenuContent(
    private val onNavigateToSubscription: () -> Unit,
    private val onNavigateToSettings: () -> Unit,
    private val showMenu: MutableState<Boolean>,
    private val updateAvailable: State<Boolean>,
    private val showLogoutDialog: MutableState<Boolean>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    private val content: @Composable ColumnScope.() -> Unit = {
        DropdownMenuItem(
            text = { Text("Тариф") },
            onClick = remember(onNavigateToSubscription) {
                { dismissMenuAndRun(onNavigateToSubscription) }
            },
            leadingIcon = {
                Icon(Icons.Default.Star, contentDescription = null)
            },
        )
        DropdownMenuItem(
            text = { Text("Редактировать план") },
            onClick = remember(onNavigateToSettings) {
                { dismissMenuAndRun(onNavigateToSettings) }
            },
            leadingIcon = {
                Icon(Icons.Default.Settings, contentDescription = null)
            },
        )
        // The divider and update item appear only while updateAvailable.value is true. Reading it
        // here recomposes the menu when it changes.
        if (updateAvailable.value) {
            HorizontalDivider(color = dividerGray)
            DropdownMenuItem(
                text = {
                    Text(
                        "Доступно обновление!",
                        color = MaterialTheme.colorScheme.primary,
                    )
                },
                onClick = remember {
                    {
                        showMenu.value = false
                    }
                },
                leadingIcon = {
                    Icon(
                        Icons.Default.SystemUpdate,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary,
                    )
                },
            )
        }
        DropdownMenuItem(
            text = { Text("Выйти") },
            onClick = remember {
                {
                    showMenu.value = false
                    showLogoutDialog.value = true
                }
            },
            leadingIcon = {
                Icon(
                    Icons.Default.Logout,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.error,
                )
            },
        )
    }

    /**
     * Passes the content lambda to composableBody and calls the result with the menu's
     * ColumnScope, composer and flags.
     */
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) = composableBody<(ColumnScope, Composer, Int) -> Unit>(content)(scope, composer, changed)

    /**
     * Clears showMenu before running the callback, so the menu is already marked closed even if
     * the callback navigates away or throws.
     */
    private fun dismissMenuAndRun(onClick: () -> Unit) {
        showMenu.value = false
        onClick()
    }
}
