package com.example.masterplan.ui.screens

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.example.masterplan.model.EstimateItem
import com.example.masterplan.model.UserProfile
import com.example.masterplan.ui.screens.estimate.EstimateTopBar
import com.example.masterplan.viewmodel.SaveStatus
import kotlinx.coroutines.CoroutineScope

/**
 * Reads every State at click time rather than at composition, so sharing uses the latest name,
 * items and type.
 */
@Composable
fun EstimateTableScreenTopBar(
    scope: CoroutineScope,
    userProfile: State<UserProfile>,
    currentEstimateName: State<String>,
    currentEstimateAddress: State<String>,
    grandTotal: Double,
    items: State<List<EstimateItem>>,
    isCurrentEstimateFromTemplate: State<Boolean>,
    currentEstimateType: State<String>,
    selectedCategory: State<String>,
    context: Context,
    saveStatus: State<SaveStatus>,
    showEditNameHeaderDialog: MutableState<Boolean>,
    onNavigateBack: () -> Unit
) {
    // Reading .value here subscribes this bar to name changes, so it recomposes on rename.
    val estimateName = currentEstimateName.value
    val saveStatusValue = saveStatus.value
    // Keyed on nothing, so the lambda keeps the first showEditNameHeaderDialog it was given.
    val onEditName = remember {
        { showEditNameHeaderDialog.value = true }
    }
    // Keys are the State holders, not their values, so value changes never rebuild this lambda.
    // grandTotal is a plain Double, so any new total rebuilds it.
    val onSharePdf = remember(
        scope,
        userProfile,
        currentEstimateName,
        currentEstimateAddress,
        grandTotal,
        items,
        isCurrentEstimateFromTemplate,
        currentEstimateType,
        selectedCategory,
        context
    ) {
        {
            shareEstimatePdf(
                scope = scope,
                context = context,
                userProfile = userProfile,
                grandTotal = grandTotal,
                currentEstimateName = currentEstimateName,
                currentEstimateAddress = currentEstimateAddress,
                items = items,
                isCurrentEstimateFromTemplate = isCurrentEstimateFromTemplate,
                currentEstimateType = currentEstimateType,
                selectedCategory = selectedCategory
            )
        }
    }
    // Same keys and arguments as onSharePdf, so both share actions always see identical data.
    val onShareImage = remember(
        scope,
        userProfile,
        currentEstimateName,
        currentEstimateAddress,
        grandTotal,
        items,
        isCurrentEstimateFromTemplate,
        currentEstimateType,
        selectedCategory,
        context
    ) {
        {
            shareEstimateImage(
                scope = scope,
                context = context,
                userProfile = userProfile,
                grandTotal = grandTotal,
                currentEstimateName = currentEstimateName,
                currentEstimateAddress = currentEstimateAddress,
                items = items,
                isCurrentEstimateFromTemplate = isCurrentEstimateFromTemplate,
                currentEstimateType = currentEstimateType,
                selectedCategory = selectedCategory
            )
        }
    }
    EstimateTopBar(
        estimateName = estimateName,
        saveStatus = saveStatusValue,
        onEditName = onEditName,
        onNavigateBack = onNavigateBack,
        onSharePdf = onSharePdf,
        onShareImage = onShareImage
    )
}
