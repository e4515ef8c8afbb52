package com.example.masterplan.viewmodel

// Handles the case where the payment request fails
internal fun EstimatesViewModel.handlePaymentNetworkError(onFailure: (String) -> Unit) {
    // Loading clears first; the message is fixed, with no exception details.
    _isLoading.value = false
    onFailure("Проверьте подключение к интернету")
}
