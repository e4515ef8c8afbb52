/*
 * Builds the home screen's body as a function of the scaffold's inner padding, a Composer and a
 * change mask, so an instance can be passed where padded composable content is expected. Every
 * input comes through the constructor: State and MutableState holders are read inside the content
 * lambda, while the filtered lists, icon pair and callbacks stay fixed for the instance. invoke
 * hands its three arguments to composableBody together with that lambda. The content shows either
 * a loading overlay or one LazyColumn whose items keep a fixed order: subscription widget, update
 * notice, template controls, templates, create button, saved estimates.
 */
package com.example.masterplan.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Construction
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.example.masterplan.model.EstimateTemplate
import com.example.masterplan.model.SavedEstimate
import com.example.masterplan.model.UserProfile
import com.example.masterplan.ui.components.LoadingAnimation
import com.example.masterplan.ui.components.SavedEstimateCard
import com.example.masterplan.ui.theme.primaryBlue
import com.example.masterplan.ui.theme.textSecondary
import com.example.masterplan.viewmodel.EstimatesViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * The filtered lists are plain values, so showing a different filter needs a new instance. Only
 * isDropdownExpandedState and selectedEstimateState are mutable here.
 */
private class HomeScreenContent(
    private val isSubscriptionWidgetVisible: Boolean,
    private val userProfileState: State<UserProfile?>,
    private val onNavigateToSubscription: () -> Unit,
    private val viewModel: EstimatesViewModel,
    private val isUpdateAvailableState: State<Boolean>,
    private val updateUrlState: State<String>,
    private val context: Context,
    private val isTemplatesExpandedState: State<Boolean>,
    private val selectedCategoryState: State<String>,
    private val currentCategoryIconConfig: Pair<ImageVector, Color>,
    private val categoriesState: State<List<String>>,
    private val filteredTemplates: List<EstimateTemplate>,
    private val onNavigateToEditScreen: () -> Unit,
    private val scope: CoroutineScope,
    private val filteredSavedEstimates: List<SavedEstimate>,
    private val onNavigateToSavedEstimate: (SavedEstimate) -> Unit,
    private val isLoadingState: State<Boolean>,
    private val isDropdownExpandedState: MutableState<Boolean>,
    private val selectedEstimateState: MutableState<SavedEstimate?>
) : Function3<PaddingValues, Composer, Int, Unit> {

    /**
     * Each flag is read through .value in this lambda, so the branch and item set are chosen again
     * whenever the lambda runs.
     */
    private val content: @Composable (PaddingValues) -> Unit = { innerPadding ->
        // Если грузится -> Показываем крутилку по центру и ВСЁ. Больше никаких списков не рисуем.
        if (isLoadingState.value) {
            // The white background at 0.8 alpha covers the padded area behind the centred 60 dp
            // animation.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .background(Color.White.copy(alpha = 0.8f)),
                contentAlignment = Alignment.Center
            ) {
                LoadingAnimation(modifier = Modifier.size(60.dp))
            }
        } else {
            // The innerPadding goes on the modifier, so the column stays clear of the scaffold
            // bars. The 16 dp contentPadding adds an inner margin, and spacedBy puts 16 dp between
            // items.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .background(Color(0xFFF9FAFB)),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                if (isSubscriptionWidgetVisible) item { SubscriptionWidgetItem(userProfileState, onNavigateToSubscription, viewModel) }
                if (isUpdateAvailableState.value) item { UpdateNoticeItem(updateUrlState, context) }
                // The template controls are always present, even when the template list is
                // collapsed.
                item { TemplatesControlsItem(viewModel, isTemplatesExpandedState, currentCategoryIconConfig, selectedCategoryState, isDropdownExpandedState, categoriesState) }
                // When the list is collapsed, nothing appears between the controls and the create
                // button. When it is expanded with an empty filter, NoTemplatesItem takes the
                // place of the title and list.
                if (isTemplatesExpandedState.value) {
                    if (filteredTemplates.isNotEmpty()) {
                        item { TemplatesTitleItem(selectedCategoryState) }
                        // All templates share the current category's icon pair rather than getting
                        // one each.
                        items(filteredTemplates) { template -> HomeScreenTemplateItem(template, currentCategoryIconConfig, viewModel, onNavigateToEditScreen, scope, context) }
                    } else item { NoTemplatesItem() }
                }
                // The create button sits between the template block and the saved estimates in
                // every non-loading state.
                item { CreateEstimateButtonItem(viewModel, onNavigateToEditScreen, currentCategoryIconConfig) }
                if (filteredSavedEstimates.isNotEmpty()) {
                    item { EstimatesTitleItem(selectedCategoryState) }
                    items(filteredSavedEstimates) { estimate ->
                        val (icon, tint) = when {
                            estimate.category.equals("Софт электрика", true) -> Icons.Filled.Bolt to Color(0xFFF59E0B)
                            estimate.category.equals("Софт сантехника", true) -> Icons.Filled.WaterDrop to primaryBlue
                            estimate.category.equals("Софт потолочника", true) -> Icons.Filled.Layers to Color(0xFF8B5CF6)
                            estimate.category.contains("отделочника", true) -> Icons.Filled.Construction to Color(0xFFEF4444)
                            else -> Icons.Filled.Description to textSecondary
                        }
                        // The remember is keyed on both the callback and the estimate, so a new
                        // navigation lambda or a different estimate at this position rebuilds the
                        // click handler.
                        val onOpenEstimate = remember(onNavigateToSavedEstimate, estimate) { { onNavigateToSavedEstimate(estimate) } }
                        // Only the estimate is a key, because the state holder it writes to is
                        // fixed for the instance. Selecting a card stores the estimate there for
                        // whoever reads it.
                        val onSelectEstimate = remember(estimate) { { selectedEstimateState.value = estimate } }
                        SavedEstimateCard(estimate, onOpenEstimate, onSelectEstimate, icon = icon, accentColor = tint)
                    }
                } else item { NoEstimatesItem(selectedCategoryState) }
            }
        }
    }

    /**
     * The composer and change mask are passed through unchanged, so this instance behaves like
     * calling content with the same padding.
     */
    override fun invoke(innerPadding: PaddingValues, composer: Composer, changed: Int) = composableBody<(PaddingValues, Composer, Int) -> Unit>(content)(innerPadding, composer, changed)
}
