/*
 * Function object that asks the view model to create an estimate from one template. It hands over
 * the navigation callback wrapped as a NavigateToEditAction.
 */
package com.example.masterplan.ui.screens

import com.example.masterplan.model.EstimateTemplate
import com.example.masterplan.viewmodel.EstimatesViewModel

class CreateFromTemplateAction(
    private val viewModel: EstimatesViewModel,
    private val template: EstimateTemplate,
    private val onNavigateToEditScreen: () -> Unit
)
    : () -> Unit {
    override operator fun invoke() {
        // The navigation wrapper is passed to the view model and not called here, so
        // createEstimateFromTemplate decides whether and when navigation runs.
        viewModel.createEstimateFromTemplate(template, NavigateToEditAction(onNavigateToEditScreen))
    }
}
