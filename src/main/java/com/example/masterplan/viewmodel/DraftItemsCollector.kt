package com.example.masterplan.viewmodel

import com.example.masterplan.model.EstimateItem
import kotlinx.coroutines.flow.FlowCollector

// Collects the items of the currently active draft estimate
internal class DraftItemsCollector(private val viewModel: EstimatesViewModel) : FlowCollector<List<EstimateItem>> {
    /**
     * Each emission replaces the whole item list rather than merging with it.
     */
    override suspend fun emit(value: List<EstimateItem>) {
        viewModel._items.value = value
    }
}
