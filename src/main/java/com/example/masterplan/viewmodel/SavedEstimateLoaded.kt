package com.example.masterplan.viewmodel

// Invoked once a saved estimate has been loaded
internal fun EstimatesViewModel.onSavedEstimateLoaded(onSuccess: () -> Unit) {
    // Runs the callback directly; no view model state changes here.
    onSuccess()
}
