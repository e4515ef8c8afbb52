package com.example.masterplan.viewmodel

import android.util.Log

// Syncs with the server; failures are only logged
internal suspend fun EstimatesViewModel.syncInBackground() {
    // Exceptions stop here, so callers continue whether or not sync succeeded.
    try {
        repository.syncWithServer()
    } catch (e: Exception) {
        Log.e("EstimatesViewModel", "Background sync failed: ${e.message}")
    }
}
