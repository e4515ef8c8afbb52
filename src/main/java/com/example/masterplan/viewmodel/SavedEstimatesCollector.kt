package com.example.masterplan.viewmodel

import com.example.masterplan.model.SavedEstimate
import kotlinx.coroutines.flow.FlowCollector

// Collects the saved estimates list and forwards it to the UI state
private class SavedEstimatesCollector(private val viewModel: EstimatesViewModel) : FlowCollector<List<SavedEstimate>> {
    /**
     * Each emission replaces the previous list wholesale; an empty list clears it.
     */
    override suspend fun emit(value: List<SavedEstimate>) {
        viewModel._savedEstimates.value = value
    }
}
