package com.example.masterplan.viewmodel

// Invoked once the current estimate has been saved
internal fun EstimatesViewModel.onSaveEstimateSuccess(onSuccess: () -> Unit) {
    // Only forwards to the callback; no state is touched here.
    onSuccess()
}
