package com.example.masterplan.ui.screens.estimate

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.masterplan.ui.components.AddItemRow

// ============================================================================
// Реюзабельные лямбды для LazyColumn items()
// ============================================================================

/**
 * Слот «Добавить работу» — стандартный AddItemRow.
 */
internal fun addItemSlot(
    onAddItemClick: () -> Unit
): @Composable (LazyItemScope) -> Unit = {
    AddItemRow(onClick = onAddItemClick)
}
