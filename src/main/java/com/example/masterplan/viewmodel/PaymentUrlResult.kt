package com.example.masterplan.viewmodel

// Processes the payment link returned by the server
internal fun EstimatesViewModel.handlePaymentUrl(
    payUrl: String?,
    onSuccess: (String) -> Unit,
    onFailure: (String) -> Unit
) {
    _isLoading.value = false
    if (!payUrl.isNullOrEmpty()) {
        // Stored before onSuccess runs; a missing or empty link goes to onFailure instead.
        _paymentUrl.value = payUrl
        onSuccess(payUrl)
    } else {
        onFailure("Сервер не вернул ссылку на оплату")
    }
}
