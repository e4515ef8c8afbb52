/*
 * Binds one saved estimate to the selected-estimate state as a no-argument action that passes both
 * to selectEstimate when called.
 */
package com.example.masterplan.ui.screens

import androidx.compose.runtime.MutableState
import com.example.masterplan.model.SavedEstimate

// Записывает смету в состояние выбранной сметы.
internal class SelectEstimateAction(
    private val estimate: SavedEstimate,
    private val selectedEstimate: MutableState<SavedEstimate?>,
) : Function0<Unit> {
    override fun invoke() {
        selectEstimate(selectedEstimate, estimate)
    }
}
