package com.example.masterplan.ui.screens.estimate

import androidx.compose.material3.SwipeToDismissBoxValue
import com.example.masterplan.model.EstimateItem

/**
 * Обработчик свайпа: [SwipeToDismissBoxValue.EndToStart] → delete action.
 * Всегда возвращает false, чтобы элемент вернулся на место.
 */
internal fun deleteSwipeHandler(
    onDeleteClick: (EstimateItem) -> Unit,
    item: EstimateItem
): (SwipeToDismissBoxValue) -> Boolean = { value ->
    if (value == SwipeToDismissBoxValue.EndToStart) {
        // Delete runs from the confirm callback. Returning false rejects the dismissed state, so
        // the row slides back and removal is left to onDeleteClick.
        onDeleteClick(item)
    }
    false
}
