package com.example.masterplan.viewmodel

// Called when processing the logo throws
internal fun EstimatesViewModel.handleUploadLogoError(
    exception: Exception,
    onError: (String) -> Unit
) {
    _isLoading.value = false
    // exception.message may be null, which string templates render as "null".
    onError("Ошибка обработки: ${exception.message}")
}
