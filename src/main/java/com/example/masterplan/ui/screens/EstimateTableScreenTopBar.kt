/*
 * Builds the editor's top bar and wires its PDF and image share actions. Each share handler copies
 * the current estimate into a SavedEstimate. It then works out the profile logo and table colour
 * on an IO coroutine, renders the files and wraps them in FileProvider URIs. Finally it switches
 * to the main thread to open a system chooser or show an error toast.
 */
package com.example.masterplan.ui.screens

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import androidx.core.content.FileProvider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.example.masterplan.model.EstimateItem
import com.example.masterplan.model.SavedEstimate
import com.example.masterplan.model.UserProfile
import com.example.masterplan.ui.screens.estimate.EstimateTopBar
import com.example.masterplan.viewmodel.SaveStatus
import com.example.masterplan.utils.ImageGenerator
import com.example.masterplan.utils.PdfGenerator
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
    // Reading .value during composition subscribes this composable to the name and save status, so
    // the bar updates when either changes.
    val estimateName = currentEstimateName.value
    val saveStatusValue = saveStatus.value
    // Remembered without keys, so one lambda instance is reused across recompositions; it only
    // raises the flag that opens the name dialog.
    val onEditName = remember {
        { showEditNameHeaderDialog.value = true }
    }
    // Most keys are State holders, whose identity rarely changes; grandTotal is a plain Double
    // captured by value, so a new total is what rebuilds this lambda.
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
    // Same keys and capture rules as the PDF handler, so both exports see the same total.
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
        onEditEstimateMeta = onEditName,
        onNavigateBack = onNavigateBack,
        onSharePdf = onSharePdf,
        onShareImage = onShareImage
    )
}

/** Цвет шапки таблицы из профиля; нечитаемый цвет даёт стандартный синий, как на главном экране. */
internal fun exportTableColor(profile: UserProfile?): Int =
    try { Color.parseColor(profile?.tableColor ?: "#5B9BD5") } catch (e: Exception) { Color.parseColor("#5B9BD5") }

// Логотип по тем же правилам, что и в EstimateTableScreen: (свой логотип, логотип по умолчанию)
private fun exportLogo(profile: UserProfile): Pair<Bitmap?, Boolean> = when {
    // A NONE preference means no logo at all, so the default flag is false as well.
    profile.logoPreference == "NONE" -> null to false
    // Anything other than CUSTOM, or CUSTOM without access, falls back to the default logo with no
    // bitmap.
    profile.logoPreference != "CUSTOM" || !profile.hasAccess -> null to true
    else -> runCatching {
        // Bad Base64 throws and is caught by runCatching, and undecodable bytes make
        // decodeByteArray return null; either way the result is null with the default flag false,
        // so neither a custom nor the default logo is requested.
        Base64.decode(profile.logoBase64, Base64.DEFAULT).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    }.getOrNull() to false
}

// Снимок текущей сметы для экспорта
private fun exportEstimate(
    grandTotal: Double, currentEstimateName: State<String>, currentEstimateAddress: State<String>, items: State<List<EstimateItem>>,
    isCurrentEstimateFromTemplate: State<Boolean>, currentEstimateType: State<String>, selectedCategory: State<String>
) = SavedEstimate(
    id = "temp_id", name = currentEstimateName.value, address = currentEstimateAddress.value, date = Date(),
    totalAmount = grandTotal, items = items.value, isFromTemplate = isCurrentEstimateFromTemplate.value,
    type = currentEstimateType.value, category = selectedCategory.value
)

private fun shareEstimatePdf(
    scope: CoroutineScope, context: Context, userProfile: State<UserProfile>, grandTotal: Double,
    currentEstimateName: State<String>, currentEstimateAddress: State<String>, items: State<List<EstimateItem>>,
    isCurrentEstimateFromTemplate: State<Boolean>, currentEstimateType: State<String>, selectedCategory: State<String>
) {
    // The State values are read here on the caller's thread before launching, so later edits do
    // not change an export in progress; the profile, by contrast, is read inside the coroutine.
    val estimate = exportEstimate(grandTotal, currentEstimateName, currentEstimateAddress, items,
        isCurrentEstimateFromTemplate, currentEstimateType, selectedCategory)
    // Logo decoding, PDF rendering and URI creation run off the main thread on Dispatchers.IO.
    scope.launch(Dispatchers.IO) {
        try {
            val (logo, useDefaultLogo) = exportLogo(userProfile.value)
            val file = PdfGenerator(context).generatePdf(estimate, logo, useDefaultLogo, exportTableColor(userProfile.value))
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "application/pdf"
                // getUriForFile needs a FileProvider declared with this authority and a path
                // covering the file; otherwise it throws and the catch below shows the error
                // toast.
                putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "${context.packageName}.provider", file))
                putExtra(Intent.EXTRA_SUBJECT, "Смета: ${estimate.name}")
                // Lets the app picked in the chooser read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // startActivity and Toast are called on the main thread, hence the switch back from
            // IO.
            withContext(Dispatchers.Main) { startSharePdfChooser(context, intent) }
        } catch (e: Exception) {
            // Any exception from rendering, URI creation or the chooser ends here, and the toast
            // shows its message.
            withContext(Dispatchers.Main) { showSharePdfErrorToast(context, e) }
        }
    }
}

private fun shareEstimateImage(
    scope: CoroutineScope, context: Context, userProfile: State<UserProfile>, grandTotal: Double,
    currentEstimateName: State<String>, currentEstimateAddress: State<String>, items: State<List<EstimateItem>>,
    isCurrentEstimateFromTemplate: State<Boolean>, currentEstimateType: State<String>, selectedCategory: State<String>
) {
    val estimate = exportEstimate(grandTotal, currentEstimateName, currentEstimateAddress, items,
        isCurrentEstimateFromTemplate, currentEstimateType, selectedCategory)
    scope.launch(Dispatchers.IO) {
        try {
            val (logo, useDefaultLogo) = exportLogo(userProfile.value)
            // generateImages returns a list of files, so one estimate can go out as several images
            // at once.
            val files = ImageGenerator(context).generateImages(estimate, logo, useDefaultLogo, exportTableColor(userProfile.value))
            // An empty list counts as failure: a short toast is shown and the coroutine returns
            // without opening a chooser.
            if (files.isEmpty()) {
                withContext(Dispatchers.Main) { showShareImageFailedToast(context) }
                return@launch
            }
            // putParcelableArrayListExtra accepts only an ArrayList, so the mapped list is copied
            // into one.
            val uris = ArrayList(files.map { FileProvider.getUriForFile(context, "${context.packageName}.provider", it) })
            val intent = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
                type = "image/png"
                // With ACTION_SEND_MULTIPLE, EXTRA_STREAM holds the list of URIs rather than a
                // single one.
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                putExtra(Intent.EXTRA_SUBJECT, "Смета: ${estimate.name}")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            withContext(Dispatchers.Main) { startShareImageChooser(context, intent) }
        } catch (e: Exception) {
            // Unlike the empty-list case, an exception produces the long toast with its message.
            withContext(Dispatchers.Main) { showShareImageErrorToast(context, e) }
        }
    }
}
