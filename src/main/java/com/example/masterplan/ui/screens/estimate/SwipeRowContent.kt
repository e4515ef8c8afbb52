/*
 * Draws one estimate row through TableRow, binds each per-item callback to this row's item, and
 * owns the open state of the row's long-press menu, which rowMenu receives along with a closer.
 */
package com.example.masterplan.ui.screens.estimate

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.example.masterplan.model.EstimateItem
import com.example.masterplan.ui.components.TableRow

/**
 * Содержимое строки сметы, обёрнутое в [SwipeToDismissBox].
 */
@Composable
internal fun SwipeRowContent(
    item: EstimateItem,
    index: Int,
    backgroundColor: Color,
    onNameClick: (EstimateItem) -> Unit,
    onUnitClick: (EstimateItem) -> Unit,
    onQuantityClick: (EstimateItem) -> Unit,
    onPriceClick: (EstimateItem) -> Unit,
    rowMenu: @Composable (EstimateItem, Boolean, () -> Unit) -> Unit
) {
    // The state lives as long as this row's slot in composition. A long click sets it, and the
    // lambda passed to rowMenu clears it.
    var showMenu by remember { mutableStateOf(false) }
    // Each remember is keyed on both the callback and the item. TableRow therefore gets the same
    // lambda on recomposition until either of them changes.
    TableRow(
        item = item,
        index = index,
        rowColor = backgroundColor,
        onNameClick = remember(onNameClick, item) { { onNameClick(item) } },
        onUnitClick = remember(onUnitClick, item) { { onUnitClick(item) } },
        onQuantityClick = remember(onQuantityClick, item) { { onQuantityClick(item) } },
        onPriceClick = remember(onPriceClick, item) { { onPriceClick(item) } },
        onLongClick = { showMenu = true }
    )
    // Меню долгого нажатия привязано к строке (встаёт за ней в строке SwipeToDismissBox)
    rowMenu(item, showMenu) { showMenu = false }
}
