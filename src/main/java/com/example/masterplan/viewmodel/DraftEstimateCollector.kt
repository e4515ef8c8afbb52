package com.example.masterplan.viewmodel

import com.example.masterplan.data.local.entity.EstimateEntity
import kotlinx.coroutines.flow.FlowCollector
import java.util.Date

/**
 * Mirrors a draft's fields into the view model, then follows its items.
 */
private class DraftEstimateCollector(private val viewModel: EstimatesViewModel) : FlowCollector<EstimateEntity?> {
    override suspend fun emit(entity: EstimateEntity?) {
        // A null draft leaves every field unchanged.
        if (entity != null) {
            viewModel._currentEstimateName.value = entity.name
            viewModel._currentEstimateAddress.value = entity.address
            viewModel._currentEstimateType.value = entity.type
            viewModel._isCurrentEstimateFromTemplate.value = entity.isFromTemplate
            viewModel._currentEstimateDate.value = Date(entity.date)

            // collect suspends until the items flow completes, holding this emit open.
            viewModel.repository.getEstimateItemsFlow(entity.id)
                .collect(DraftItemsCollector(viewModel))
        }
    }
}
