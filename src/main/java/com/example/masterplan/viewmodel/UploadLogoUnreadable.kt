package com.example.masterplan.viewmodel

// Called when the logo image cannot be read
internal fun EstimatesViewModel.handleUnreadableLogo(onError: (String) -> Unit) {
    // Loading clears before onError receives a fixed message.
    _isLoading.value = false
    onError("Не удалось прочитать изображение")
}
