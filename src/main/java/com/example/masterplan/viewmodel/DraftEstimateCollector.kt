package com.example.masterplan.viewmodel

import androidx.lifecycle.viewModelScope
import com.example.masterplan.data.local.entity.EstimateEntity
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import java.util.Date

/**
 * Mirrors a draft's fields into the view model, then follows its items.
 */
private class DraftEstimateCollector(private val viewModel: EstimatesViewModel) : FlowCollector<EstimateEntity?> {
    private var itemsJob: Job? = null

    override suspend fun emit(entity: EstimateEntity?) {
        // A null draft leaves every field unchanged.
        if (entity != null) {
            viewModel._currentEstimateName.value = entity.name
            viewModel._currentEstimateAddress.value = entity.address
            viewModel._currentEstimateType.value = entity.type
            viewModel._isCurrentEstimateFromTemplate.value = entity.isFromTemplate
            viewModel._currentEstimateDate.value = Date(entity.date)

            // The items flow never completes, so it is followed in its own job, which the next
            // draft emission replaces; emit returns at once.
            itemsJob?.cancel()
            itemsJob = viewModel.viewModelScope.launch {
                viewModel.repository.getEstimateItemsFlow(entity.id)
                    .collect(DraftItemsCollector(viewModel))
            }
        }
    }
}
