package com.example.masterplan.ui.screens.estimate

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.Color
import com.example.masterplan.model.EstimateItem

/**
 * Слот для строки сметы с поддержкой свайпа влево для удаления.
 * Оборачивает [TableRow] в [SwipeToDismissBox].
 */
internal fun estimateItemSlot(
    items: List<EstimateItem>,
    onDeleteClick: (EstimateItem) -> Unit,
    backgroundColor: Color,
    onNameClick: (EstimateItem) -> Unit,
    onUnitClick: (EstimateItem) -> Unit,
    onQuantityClick: (EstimateItem) -> Unit,
    onPriceClick: (EstimateItem) -> Unit,
    rowMenu: @Composable (EstimateItem, Boolean, () -> Unit) -> Unit
): @Composable (LazyItemScope, Int) -> Unit = { _, index ->
    val item = items[index]
    // The saved state keeps the handler it was made with, so it calls the current one: an edited
    // row is deleted as it now reads.
    val swipeHandler by rememberUpdatedState(deleteSwipeHandler(onDeleteClick, item))
    val dismissState = rememberSwipeToDismissBoxState(
        confirmValueChange = { swipeHandler(it) },
        positionalThreshold = HalfDistance
    )

    SwipeToDismissBox(
        state = dismissState,
        backgroundContent = { SwipeBackground(dismissState) },
        enableDismissFromStartToEnd = false,
        enableDismissFromEndToStart = true
    ) {
        // The row is drawn over SwipeBackground. Only an end-to-start drag counts, and it must
        // pass half the row width before release triggers delete (a 400 px row needs 200 px). The
        // handler returns false, so the row then springs back instead of staying dismissed.
        SwipeRowContent(
            item = item,
            index = index,
            backgroundColor = backgroundColor,
            onNameClick = onNameClick,
            onUnitClick = onUnitClick,
            onQuantityClick = onQuantityClick,
            onPriceClick = onPriceClick,
            rowMenu = rowMenu
        )
    }
}
