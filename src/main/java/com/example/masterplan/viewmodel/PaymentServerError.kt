package com.example.masterplan.viewmodel

// Handles a non-success HTTP response from the payment server
internal fun EstimatesViewModel.handlePaymentServerError(
    responseCode: Int,
    onFailure: (String) -> Unit
) {
    // Loading clears before onFailure; the message carries the raw response code.
    _isLoading.value = false
    onFailure("Ошибка сервера: $responseCode")
}
