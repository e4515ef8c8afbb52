package com.example.masterplan.ui.screens.estimate

import com.example.masterplan.model.EstimateItem

/**
 * Стабильная функция ключа для LazyColumn items.
 */
internal fun itemKeyFunction(
    items: List<EstimateItem>,
    key: (Int, EstimateItem) -> Any
): (Int) -> Any = { index ->
    key(index, items[index])
}
