/*
 * Lets a ViewModelProvider build EstimatesViewModel with the given application and repository. Any
 * class the check rejects throws IllegalArgumentException.
 */
package com.example.masterplan.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.masterplan.data.repository.EstimatesRepository

class EstimatesViewModelFactory(
    private val application: Application,
    private val repository: EstimatesRepository
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom is true for EstimatesViewModel and its supertypes, so the unchecked
        // cast below holds for every class that passes.
        if (modelClass.isAssignableFrom(EstimatesViewModel::class.java)) {
            return EstimatesViewModel(application, repository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
