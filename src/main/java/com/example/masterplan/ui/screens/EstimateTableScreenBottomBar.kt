/*
 * Two composables decide whether to draw the totals bar; both hide it while loading and pass the
 * grand total they receive straight to TotalBottomBar.
 */
package com.example.masterplan.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.masterplan.model.EstimateItem
import com.example.masterplan.ui.components.TotalBottomBar

@Composable
fun EstimateTableScreenBottomBar(
    grandTotal: Double,
    isLoading: State<Boolean>,
    isEstimateVisible: MutableState<Boolean>,
    items: State<List<EstimateItem>>
) {
    // The bar shows when not loading and either the visibility flag is set or there are items, so
    // loading=false, visible=true with an empty list still shows it.
    val shouldShowBottomBar = !isLoading.value && (isEstimateVisible.value || items.value.isNotEmpty())
    if (!shouldShowBottomBar) return
    TotalBottomBar(total = grandTotal)
}

/** Итог внизу экрана редактора: скрыт во время загрузки и пока в смете нет позиций. */
@Composable
fun EstimateBottomBar(grandTotal: Double, isLoading: Boolean, hasItems: Boolean) {
    if (!isLoading && hasItems) TotalBottomBar(total = grandTotal)
}
