/*
 * Renders the editing screen for one estimate: it collects the view model's state flows, derives
 * the section list, the active section's theme, the grand total and the items of the active
 * section, and lays them out in a Scaffold with a top bar, a bottom bar and a content area. Edits
 * from the content and the dialogs go straight to EstimatesViewModel methods. Which dialog is open
 * is held in local remembered state: either a Boolean flag or a nullable item or section name, set
 * by a callback and cleared on dismiss or confirm. The two share actions snapshot the current
 * estimate, build PDF or PNG files on the IO dispatcher, and open a system chooser on the main
 * thread with FileProvider URIs.
 */
package com.example.masterplan.ui.screens

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import com.example.masterplan.model.EstimateItem
import com.example.masterplan.model.SavedEstimate
import com.example.masterplan.ui.components.AddSectionDialog
import com.example.masterplan.ui.components.DeleteConfirmationDialog
import com.example.masterplan.ui.components.EditEstimateNameDialog
import com.example.masterplan.ui.components.EditNameDialog
import com.example.masterplan.ui.components.EditPriceDialog
import com.example.masterplan.ui.components.EditQuantityDialog
import com.example.masterplan.ui.components.RenameSectionDialog
import com.example.masterplan.ui.components.SelectUnitDialog
import com.example.masterplan.ui.screens.estimate.EstimateTopBar
import com.example.masterplan.utils.ImageGenerator
import com.example.masterplan.utils.PdfGenerator
import com.example.masterplan.viewmodel.EstimatesViewModel
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Palette picked by a section's position in sectionNames, wrapping modulo its eight entries. The
 * first color of each entry is the header color that sectionColors reads.
 */
private val SectionThemes = listOf(
    SectionTheme(Color(0xFF607D8B), Color(0xFFECEFF1)), // Blue Grey
    SectionTheme(Color(0xFF1976D2), Color(0xFFE3F2FD)), // Blue
    SectionTheme(Color(0xFF388E3C), Color(0xFFE8F5E9)), // Green
    SectionTheme(Color(0xFFF57C00), Color(0xFFFFF3E0)), // Orange
    SectionTheme(Color(0xFF7B1FA2), Color(0xFFF3E5F5)), // Purple
    SectionTheme(Color(0xFF00796B), Color(0xFFE0F7FA)), // Teal
    SectionTheme(Color(0xFFD32F2F), Color(0xFFFFEBEE)), // Red
    SectionTheme(Color(0xFF5D4037), Color(0xFFEFEBE9)), // Brown
)

/**
 * Screen entry point; it keeps no estimate data of its own beyond dialog and scroll state, and
 * every change to items or sections goes through viewModel.
 */
@Composable
fun EstimateTableScreen(
    viewModel: EstimatesViewModel,
    onNavigateBack: () -> Unit,
    onSignOut: () -> Unit
) {
    // Set by addNewItem and reset by EstimateContent through onScrolledToLastItem, so each
    // addition asks for one scroll to the new last row.
    var scrollToLastItem by remember { mutableStateOf(false) }
    var showEditEstimateName by remember { mutableStateOf(false) }
    var showAddSection by remember { mutableStateOf(false) }
    var showRenameSection by remember { mutableStateOf(false) }
    var showDeleteSection by remember { mutableStateOf(false) }
    // The rename and delete section dialogs share this target. Choosing delete in the rename
    // dialog closes that dialog but leaves the target set, so the delete confirmation knows which
    // section to remove.
    var renameSectionTarget by remember { mutableStateOf<String?>(null) }
    // Each of these nullable items works as an open flag and a payload: a non-null value shows the
    // matching dialog for that item, and null hides it.
    var editingItemName by remember { mutableStateOf<EstimateItem?>(null) }
    var editingItemQuantity by remember { mutableStateOf<EstimateItem?>(null) }
    var editingItemPrice by remember { mutableStateOf<EstimateItem?>(null) }
    var selectingItemUnit by remember { mutableStateOf<EstimateItem?>(null) }
    var deletingItem by remember { mutableStateOf<EstimateItem?>(null) }
    val context = LocalContext.current
    // This scope belongs to the composition, so export coroutines launched in it are cancelled if
    // the screen leaves composition.
    val scope = rememberCoroutineScope()

    val items by viewModel.items.collectAsState()
    val savedEstimates by viewModel.savedEstimates.collectAsState()
    val currentEstimateName by viewModel.currentEstimateName.collectAsState()
    val currentEstimateAddress by viewModel.currentEstimateAddress.collectAsState()
    val currentEstimateType by viewModel.currentEstimateType.collectAsState()
    val isCurrentEstimateFromTemplate by viewModel.isCurrentEstimateFromTemplate.collectAsState()
    val userProfile by viewModel.userProfile.collectAsState()
    val activeSection by viewModel.activeSection.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val selectedCategory by viewModel.selectedCategory.collectAsState()
    val availableCategories by viewModel.availableCategories.collectAsState()
    val availableUnits by viewModel.availableUnits.collectAsState()
    val saveStatus by viewModel.saveStatus.collectAsState()

    // Sums every item across all sections, not only the active one, and is recomputed on each
    // recomposition.
    val grandTotal = items.sumOf { it.total }

    // Collect unique section names, preserving order of appearance
    val sectionNames: List<String> = remember(items, activeSection) {
        // Names are collected in first-appearance order, so items in sections A, B, A give [A, B].
        val names = mutableListOf<String>()
        items.forEach { item ->
            if (item.section !in names) names.add(item.section)
        }
        // With no items at all, a default section name still gives the tab row one entry.
        if (names.isEmpty()) names.add("Основное")
        // Keeps the active section visible even when it has no items yet. For example, with no
        // items and active section "X" the list becomes ["Основное", "X"].
        if (activeSection !in names) names.add(activeSection)
        names
    }

    // The theme follows the section's position, so the section at position 10 gets theme 10 % 8 =
    // 2.
    val themeIndex = sectionNames.indexOf(activeSection).coerceAtLeast(0)
    val activeTheme = SectionThemes[themeIndex % SectionThemes.size]

    // Header colors of all section themes
    val sectionColors: List<Color> = remember {
        // Keyed on nothing, so it is built once per composition, in palette order.
        SectionThemes.map { it.headerColor }
    }

    // Items for currently active section
    val displayItems: List<EstimateItem> = remember(items, activeSection) {
        // Only the active section's rows are shown; items keeps the full list for totals and
        // export.
        items.filter { it.section == activeSection }
    }

    // Without an argument the item goes into the active section. The new row starts with zero
    // quantity and price and is appended through the view model, and the scroll flag brings it
    // into view.
    fun addNewItem(targetSection: String? = null) {
        val sectionToUse = targetSection ?: activeSection
        val newItem = EstimateItem(
            name = "Новая позиция",
            unit = "шт",
            quantity = 0.0,
            price = 0.0,
            section = sectionToUse
        )
        viewModel.addItem(newItem)
        scrollToLastItem = true
    }

    // Snapshot of the current estimate for PDF/image export
    fun createCurrentEstimateSnapshot(): SavedEstimate {
        // The date is the moment of export and totalAmount is the grandTotal from the latest
        // composition, so the file always shows all sections with their combined sum.
        return SavedEstimate(
            id = "temp_id",
            name = currentEstimateName,
            address = currentEstimateAddress,
            date = Date(),
            totalAmount = grandTotal,
            items = items,
            isFromTemplate = isCurrentEstimateFromTemplate,
            type = currentEstimateType,
            category = selectedCategory
        )
    }

    // Share functions build a fresh snapshot of the current estimate
    fun shareEstimatePdf() {
        // Base64 decoding, bitmap decoding and file writing run on IO so the UI thread is not
        // blocked.
        scope.launch(Dispatchers.IO) {
            // The profile is read once at launch. Later profile changes do not affect an export
            // already running.
            val profile = userProfile
            val canCustomize = profile?.hasAccess ?: false
            val logoType = profile?.logoPreference ?: "DEFAULT"
            var profileLogoBitmap: Bitmap? = null
            var useDefaultLogo = false
            
            // "NONE" leaves both the bitmap and the default flag empty, so no logo is drawn. Any
            // other preference except an allowed "CUSTOM" falls back to the default logo, for
            // example "CUSTOM" with hasAccess false.
            if (logoType != "NONE") {
                if (logoType != "CUSTOM" || !canCustomize) {
                    useDefaultLogo = true
                    profileLogoBitmap = null
                } else {
                    useDefaultLogo = false
                    // A custom preference with no stored logo string uses neither a bitmap nor the
                    // default, so it exports without a logo.
                    if (!profile?.logoBase64.isNullOrEmpty()) {
                        // Base64.decode throws IllegalArgumentException on malformed input. The
                        // catch logs it and the export goes on without a logo, and BitmapFactory
                        // returns null for bytes it cannot decode.
                        try {
                            val bytes = Base64.decode(profile?.logoBase64, Base64.DEFAULT)
                            profileLogoBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
            
            try {
                val estimateSnapshot = createCurrentEstimateSnapshot()
                val pdfGen = PdfGenerator(context)
                val file = pdfGen.generatePdf(estimateSnapshot, profileLogoBitmap, useDefaultLogo, exportTableColor(profile))
                
                // The authority must match a FileProvider declared as the app package plus
                // ".provider". Otherwise getUriForFile throws IllegalArgumentException, which the
                // catch below turns into an error toast.
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.provider", file)
                
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "application/pdf"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    putExtra(Intent.EXTRA_SUBJECT, "Смета: ${estimateSnapshot.name}")
                    // Without this flag the receiving app could not open the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                
                // Starting the chooser activity and showing toasts happen on the main thread.
                withContext(Dispatchers.Main) {
                    startSharePdfChooser(context, intent)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showSharePdfErrorToast(context, e)
                }
            }
        }
    }

    // Same logo rules and snapshot as the PDF path, but the generator may return several page
    // images, and they are shared together.
    fun shareEstimateImage() {
        scope.launch(Dispatchers.IO) {
            val profile = userProfile
            val canCustomize = profile?.hasAccess ?: false
            val logoType = profile?.logoPreference ?: "DEFAULT"
            var profileLogoBitmap: Bitmap? = null
            var useDefaultLogo = false
            if (logoType != "NONE") {
                if (logoType != "CUSTOM" || !canCustomize) {
                    useDefaultLogo = true
                    profileLogoBitmap = null
                } else {
                    useDefaultLogo = false
                    if (!profile?.logoBase64.isNullOrEmpty()) {
                        try {
                            val bytes = Base64.decode(profile?.logoBase64, Base64.DEFAULT)
                            profileLogoBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
            try {
                val estimateSnapshot = createCurrentEstimateSnapshot()
                val imageGen = ImageGenerator(context)
                val files = imageGen.generateImages(estimateSnapshot, profileLogoBitmap, useDefaultLogo, exportTableColor(profile))
                
                // An empty result means nothing could be rendered, so the user gets a failure
                // toast instead of an empty share.
                if (files.isNotEmpty()) {
                    val uris = ArrayList<Uri>()
                    for (file in files) {
                        val uri = FileProvider.getUriForFile(context, "${context.packageName}.provider", file)
                        uris.add(uri)
                    }
                    
                    // SEND_MULTIPLE is used even for one file, so one intent shape covers every
                    // page count.
                    val intent = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
                        type = "image/png"
                        putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                    }
                    
                    intent.apply {
                        putExtra(Intent.EXTRA_SUBJECT, "Смета: ${estimateSnapshot.name}")
                        // The body text shows the page count only when there are several, for
                        // example "Смета (Фото, 3 стр.) во вложении." for three files.
                        putExtra(Intent.EXTRA_TEXT, if (uris.size > 1) "Смета (Фото, ${uris.size} стр.) во вложении." else "Смета (Фото) во вложении.")
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    withContext(Dispatchers.Main) {
                        startShareImageChooser(context, intent)
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        showShareImageFailedToast(context)
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showShareImageErrorToast(context, e)
                }
            }
        }
    }

    // Main layout
    Scaffold(
        topBar = {
            EstimateTopBar(
                onNavigateBack = onNavigateBack,
                onSharePdf = { shareEstimatePdf() },
                onShareImage = { shareEstimateImage() },
                onEditEstimateMeta = { showEditEstimateName = true },
                estimateName = currentEstimateName,
                grandTotal = grandTotal,
                items = items,
                saveStatus = saveStatus,
                onSignOut = onSignOut
            )
        },
        bottomBar = {
            EstimateBottomBar(
                grandTotal = grandTotal,
                isLoading = isLoading,
                hasItems = items.isNotEmpty()
            )
        }
    ) { paddingValues ->
        EstimateContent(
            paddingValues = paddingValues,
            isLoading = isLoading,
            sectionNames = sectionNames,
            displayItems = displayItems,
            theme = activeTheme,
            activeSection = activeSection,
            onSectionSelected = { section -> viewModel.setActiveSection(section) },
            onSectionLongClick = { section ->
                renameSectionTarget = section
                showRenameSection = true
            },
            onSectionAdd = { showAddSection = true },
            items = items,
            sectionColors = sectionColors,
            onMoveItem = { from, to -> viewModel.moveItem(from, to) },
            onShowAddSection = { showAddSection = true },
            onAddItem = { sectionName -> addNewItem(sectionName) },
            scrollToLastItem = scrollToLastItem,
            onScrolledToLastItem = { scrollToLastItem = false },
            onEditName = { editingItemName = it },
            onEditUnit = { selectingItemUnit = it },
            onEditQuantity = { editingItemQuantity = it },
            onEditPrice = { editingItemPrice = it },
            onModifyItem = { updated -> viewModel.updateItem(updated) },
            onPasteAboveRequested = { viewModel.pasteItems(it, true) },
            onPasteBelowRequested = { viewModel.pasteItems(it, false) },
            onDeleteItem = { deletingItem = it },
            savedEstimates = savedEstimates,
            viewModel = viewModel
        )
    }

    // Dialogs
    if (showEditEstimateName) {
        // Saving sends name, address and category to the view model in one call, then closes the
        // dialog. Dismissing discards the edits.
        EditEstimateNameDialog(
            initialName = currentEstimateName,
            initialAddress = currentEstimateAddress,
            initialCategory = selectedCategory,
            categories = availableCategories,
            onDismiss = { showEditEstimateName = false },
            onSave = { n, a, cat ->
                viewModel.updateEstimateMeta(n, a, cat)
                showEditEstimateName = false
            }
        )
    }

    if (showAddSection) {
        // The new name becomes active before the first item is added, so addNewItem puts the item
        // there and the section stays in sectionNames through that item.
        AddSectionDialog(
            onDismiss = { showAddSection = false },
            onConfirm = { name ->
                viewModel.setActiveSection(name)
                addNewItem(name)
                showAddSection = false
            }
        )
    }

    if (showRenameSection && renameSectionTarget != null) {
        // Deleting is offered only when more than one section exists, so the screen never ends up
        // without one. The !! holds because the if above checks for null in the same composition.
        RenameSectionDialog(
            currentName = renameSectionTarget!!,
            canBeDeleted = sectionNames.size > 1,
            onDismiss = { showRenameSection = false; renameSectionTarget = null },
            onConfirmRename = { newName ->
                viewModel.renameSection(renameSectionTarget!!, newName)
                showRenameSection = false
                renameSectionTarget = null
            },
            onRequestDelete = {
                showRenameSection = false
                showDeleteSection = true
            }
        )
    }

    if (showDeleteSection && renameSectionTarget != null) {
        // Confirming passes the kept target name to deleteSection, then clears both the flag and
        // the target. Dismissing only clears them.
        DeleteConfirmationDialog(
            title = "Удалить раздел?",
            message = "Раздел \"${renameSectionTarget}\" и все позиции внутри него будут удалены.",
            onDismiss = { showDeleteSection = false; renameSectionTarget = null },
            onConfirm = {
                viewModel.deleteSection(renameSectionTarget!!)
                showDeleteSection = false
                renameSectionTarget = null
            }
        )
    }

    // Each item editor gets the tapped item, passes the edited copy to updateItem on save, and
    // then closes by setting its state back to null.
    editingItemName?.let { item ->
        EditNameDialog(item = item, onDismiss = { editingItemName = null }, onSave = { viewModel.updateItem(it); editingItemName = null })
    }
    editingItemQuantity?.let { item ->
        EditQuantityDialog(item = item, onDismiss = { editingItemQuantity = null }, onConfirm = { viewModel.updateItem(it); editingItemQuantity = null })
    }
    editingItemPrice?.let { item ->
        EditPriceDialog(item = item, onDismiss = { editingItemPrice = null }, onConfirm = { viewModel.updateItem(it); editingItemPrice = null })
    }
    selectingItemUnit?.let { item ->
        SelectUnitDialog(item = item, availableUnits = availableUnits, onDismiss = { selectingItemUnit = null }, onSave = { viewModel.updateItem(it); selectingItemUnit = null })
    }
    // The item captured by let is the one deleted, even if the list changes while the dialog is
    // open.
    deletingItem?.let { item ->
        DeleteConfirmationDialog(
            title = "Удаление позиции",
            message = "Вы действительно хотите удалить позицию \"${item.name}\"?",
            onDismiss = { deletingItem = null },
            onConfirm = { viewModel.deleteItem(item); deletingItem = null }
        )
    }
}
