/*
 * Binds one saved estimate to a navigation callback as a no-argument action that opens that
 * estimate when called.
 */
package com.example.masterplan.ui.screens

import com.example.masterplan.model.SavedEstimate

internal class EstimateClickAction(
    private val onNavigateToSavedEstimate: (SavedEstimate) -> Unit,
    private val estimate: SavedEstimate,
) : Function0<Unit> {
    override fun invoke() {
        onNavigateToSavedEstimate(estimate)
    }
}
