/*
 * Renders the app bar's overflow control: a 48 dp icon button that sets the shared showMenu flag,
 * and a dropdown whose visibility follows that same flag. The menu items come from
 * OverflowMenuContent, which gets the same showMenu, updateAvailable and showLogoutDialog holders.
 * Any item can therefore close the menu or raise the logout dialog by writing to state the caller
 * owns. The class is itself a function of RowScope, Composer and change flags, so a parent app bar
 * can call it inside its actions slot.
 */
package com.example.masterplan.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.masterplan.ui.theme.dividerGray

internal class AppBarActionsContent(
    private val showMenu: MutableState<Boolean>,
    private val onNavigateToSubscription: () -> Unit,
    private val onNavigateToSettings: () -> Unit,
    private val updateAvailable: State<Boolean>,
    private val showLogoutDialog: MutableState<Boolean>,
) : Function3<RowScope, Composer, Int, Unit> {

    /**
     * The TopStart Box anchors the dropdown to the icon button, so the menu opens from the
     * button's corner.
     */
    private val content: @Composable RowScope.() -> Unit = {
        Box(contentAlignment = Alignment.TopStart) {
            IconButton(
                onClick = remember { { showMenu.value = true } },
                modifier = Modifier.size(48.dp),
            ) {
                Icon(Icons.Default.MoreVert, contentDescription = "Menu")
            }

            // Reading showMenu.value here subscribes this scope to the flag. A write from the
            // button or from any menu item then recomposes it and opens or closes the dropdown.
            val expanded = showMenu.value
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = remember { { showMenu.value = false } },
                modifier = Modifier
                    .background(Color.White)
                    .border(1.dp, dividerGray, RoundedCornerShape(12.dp)),
                content = { OverflowMenuContent(
                    onNavigateToSubscription = onNavigateToSubscription,
                    onNavigateToSettings = onNavigateToSettings,
                    showMenu = showMenu,
                    updateAvailable = updateAvailable,
                    showLogoutDialog = showLogoutDialog,
                )(this, currentComposer, 0) },
            )
        }
    }

    /**
     * Passes the content lambda to composableBody and calls the result with the given scope,
     * composer and flags. This lets callers use an instance the way they would use a composable
     * lambda.
     */
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) = composableBody<(RowScope, Composer, Int) -> Unit>(content)(scope, composer, changed)
}
