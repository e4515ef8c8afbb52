/*
 * Renders the home screen. It has a top bar menu, an optional sync widget, a category picker, and
 * a list that mixes a create-estimate entry, public templates and the user's saved estimates, plus
 * dialogs and an options sheet. Persistent data comes from EstimatesViewModel flows collected as
 * Compose state, while menu, dialog, sheet and export flags are local remember state that lives
 * only in this composition. Tapping a saved estimate's options sets selectedEstimate, which shows
 * the sheet; its actions navigate, start an export coroutine, or move the estimate into
 * estimateToDelete for a confirmation dialog. Export runs shareEstimatePdf or shareEstimateImage
 * on the IO dispatcher; each renders files, exposes them through FileProvider and opens a share
 * chooser on the main thread, while isExporting shows a blocking overlay until the job finishes.
 */
package com.example.masterplan.ui.screens

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Construction
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.example.masterplan.model.SavedEstimate
import com.example.masterplan.ui.components.DeleteConfirmationDialog
import com.example.masterplan.utils.PdfGenerator
import com.example.masterplan.viewmodel.EstimatesViewModel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    viewModel: EstimatesViewModel,
    onNavigateToEditScreen: () -> Unit,
    onNavigateToSavedEstimate: (SavedEstimate) -> Unit,
    onNavigateToSubscription: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onSignOut: () -> Unit
) {
    // Every view model flow is collected here, so any emission recomposes the screen and
    // recomputes the derived values below, such as the filtered lists and the category icon.
    val savedEstimates by viewModel.savedEstimates.collectAsState()
    val templates by viewModel.templates.collectAsState()
    val isUpdateAvailable by viewModel.isUpdateAvailable.collectAsState()
    // Kept as a State object rather than a delegated value, so UpdateNoticeItem can hand it to
    // launchUpdate, which reads the URL only when the button is tapped.
    val updateUrl = viewModel.updateUrl.collectAsState()
    val userProfile by viewModel.userProfile.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val selectedCategory by viewModel.selectedCategory.collectAsState()
    val availableCategories by viewModel.availableCategories.collectAsState()
    val isWidgetDismissed by viewModel.isWidgetDismissed.collectAsState()
    val isTemplatesExpanded by viewModel.isTemplatesExpanded.collectAsState()
    
    // These four flags are local to the composition; each menu item sets showMenu back to false
    // before raising its own flag, so the menu and a dialog are never both requested by the same
    // tap.
    var showMenu by remember { mutableStateOf(false) } // State for the overflow menu
    var showLogoutDialog by remember { mutableStateOf(false) }
    var showTelegramDialog by remember { mutableStateOf(false) }
    var showFeedbackDialog by remember { mutableStateOf(false) }
    
    // Auto-show widget logic: show if profile is loaded and not dismissed
    val showWidget = userProfile != null && !isWidgetDismissed
    
    // State for bottom sheet
    var selectedEstimate by remember { mutableStateOf<SavedEstimate?>(null) }
    // Second step of deletion: the options sheet moves the estimate here, and the confirmation
    // dialog at the end of this function shows while this is non-null.
    var estimateToDelete by remember { mutableStateOf<SavedEstimate?>(null) }
    
    // Loading state for export/sharing
    var isExporting by remember { mutableStateOf(false) }
    // Captured once per composition and passed into the share helpers; they use it for
    // FileProvider, starting the chooser and showing toasts.
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    // Scope bound to this composition; the export jobs launched from the sheet run in it, so they
    // are cancelled if HomeScreen leaves the composition, and their completion handlers still
    // clear isExporting.
    val coroutineScope = rememberCoroutineScope()
    
    // Filter templates
    val filteredTemplates = remember(templates, selectedCategory) {
        // Templates match the category case-insensitively but without trimming, so a template with
        // category "Софт электрика " does not match a selected "Софт электрика".
        templates.filter { it.category.equals(selectedCategory, ignoreCase = true) }
    }
    
    // Filter saved estimates
    val filteredSavedEstimates = remember(savedEstimates, selectedCategory) {
        // Saved estimates trim both sides before comparing, so " софт электрика" matches "Софт
        // электрика" here even though the same string would not match a template above.
        savedEstimates.filter { it.category.trim().equals(selectedCategory.trim(), ignoreCase = true) }
    }

    // Determine Category Icon and Color
    val (categoryIcon, categoryColor) = when {
        // Branches are tried top to bottom and the first match wins: the first three need the
        // whole category to equal the text ignoring case, the fourth only needs "отделочника"
        // anywhere in it, and every other category, including an empty one, gets the generic
        // Category icon with the secondary text color.
        selectedCategory.equals("Софт электрика", ignoreCase = true) -> 
            androidx.compose.material.icons.Icons.Filled.Bolt to Color(0xFFF59E0B)
        selectedCategory.equals("Софт сантехника", ignoreCase = true) -> 
            androidx.compose.material.icons.Icons.Filled.WaterDrop to com.example.masterplan.ui.theme.primaryBlue
        selectedCategory.equals("Софт потолочника", ignoreCase = true) -> 
            androidx.compose.material.icons.Icons.Filled.Layers to Color(0xFF8B5CF6)
        selectedCategory.contains("отделочника", ignoreCase = true) -> 
            androidx.compose.material.icons.Icons.Filled.Construction to Color(0xFFEF4444)
        else -> 
            androidx.compose.material.icons.Icons.Filled.Category to com.example.masterplan.ui.theme.textSecondary
    }

    // The Scaffold padding is applied to the inner Box so the list and the export overlay both
    // start below the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Мастер-архив", color = com.example.masterplan.ui.theme.textBody) },
                actions = {
                    Box {
                        // The overflow button only flips showMenu; the DropdownMenu below reads
                        // that flag and clears it on outside taps through onDismissRequest.
                        IconButton(onClick = { showMenu = true }) {
                            Icon(Icons.Default.MoreVert, contentDescription = "Меню", tint = com.example.masterplan.ui.theme.textBody)
                        }
                        DropdownMenu(
                            expanded = showMenu,
                            onDismissRequest = { showMenu = false }
                        ) {
                            // Closes the menu first and then hands navigation to the caller; this
                            // screen keeps no subscription state of its own.
                            DropdownMenuItem(
                                text = { Text("Управление подпиской") },
                                leadingIcon = { Icon(Icons.Default.KeyboardArrowDown, contentDescription = null) },
                                onClick = {
                                    showMenu = false
                                    onNavigateToSubscription()
                                }
                            )
                            
                            // Separates the subscription entry from the remaining items.
                            androidx.compose.material3.HorizontalDivider()

                            
                            // Settings
                            DropdownMenuItem(
                                text = { Text("Настройки PDF") },
                                leadingIcon = { 
                                    Icon(
                                        Icons.Default.Settings, 
                                        contentDescription = null,
                                        tint = com.example.masterplan.ui.theme.textBody
                                    ) 
                                },
                                onClick = {
                                    showMenu = false
                                    onNavigateToSettings()
                                }
                            )

                            // Does not open the link directly; it raises showTelegramDialog so the
                            // user sees the support dialog before leaving the app.
                            DropdownMenuItem(
                                text = { Text("Telegram") },
                                leadingIcon = { 
                                    Icon(
                                        androidx.compose.material.icons.Icons.AutoMirrored.Rounded.Send, 
                                        contentDescription = null,
                                        tint = com.example.masterplan.ui.theme.textBody
                                    ) 
                                },
                                onClick = {
                                    showMenu = false
                                    showTelegramDialog = true
                                }
                            )
                            // Opens FeedbackDialog; sending and its result toasts are handled in
                            // the dialog block near the end of this function.
                            DropdownMenuItem(
                                text = { Text("Обратная связь") },
                                leadingIcon = { Icon(Icons.Default.Email, contentDescription = null, tint = com.example.masterplan.ui.theme.textBody) },
                                onClick = {
                                    showMenu = false
                                    showFeedbackDialog = true
                                }
                            )
                            // Sign-out always goes through the confirmation dialog; onSignOut runs
                            // only from that dialog's confirm button.
                            DropdownMenuItem(
                                text = { Text("Выйти") },
                                leadingIcon = { Icon(Icons.Default.ExitToApp, contentDescription = null, tint = com.example.masterplan.ui.theme.errorRed) },
                                onClick = {
                                    showMenu = false
                                    showLogoutDialog = true
                                }
                            )
                        }
                    }
                },
                colors = androidx.compose.material3.TopAppBarDefaults.topAppBarColors(
                    titleContentColor = com.example.masterplan.ui.theme.textBody
                )
            )
        }
    ) { padding ->
        Box(modifier = Modifier.padding(padding).fillMaxSize()) {
             // Column that stacks the widget, the category header and the list; the list takes
             // weight(1f), so it fills whatever height the header parts leave.
             Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp)
            ) {

            // Sync Status Widget (Auto-show if not dismissed)
            if (showWidget && userProfile != null) {
                // Shown while a profile exists and the widget has not been dismissed; the
                // double-bang reads rely on the null check just above. Dismissal goes through the
                // view model, which flips isWidgetDismissed and so hides the widget on the next
                // recomposition.
                com.example.masterplan.ui.components.SyncStatusWidget(
                    syncCode = userProfile!!.activeProjectId,
                    syncInterval = userProfile!!.syncIntervalMinutes,
                    onDismiss = {
                        // Just hide widget
                        viewModel.dismissSubscriptionWidget()
                    }
                )
            }

            // Templates categories row
            if (userProfile?.hasAccess == true) {
                // The category header appears only for profiles with access and only when at least
                // one category is known; without categories neither the header nor the chip row is
                // built.
                val categories = availableCategories
                if (categories.isNotEmpty()) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Icon for profession
                        Icon(
                            imageVector = categoryIcon,
                            contentDescription = null,
                            tint = categoryColor,
                            modifier = Modifier.size(24.dp)
                        )
                        // Gap between the category icon and the label, with the icon and color
                        // chosen by the when block above.
                        Spacer(Modifier.width(8.dp))
                        
                        // Shows the raw selected category string, so it reads exactly as the view
                        // model stores it, untrimmed.
                        Text(
                            text = "Категория: $selectedCategory", 
                            style = MaterialTheme.typography.labelLarge, 
                            color = com.example.masterplan.ui.theme.textBody, 
                            fontWeight = FontWeight.Bold
                        )
                        
                        // Weighted spacer that pushes the expand toggle to the right edge of the
                        // row.
                        Spacer(modifier = Modifier.weight(1f))
                        // The expanded flag lives in the view model and drives three things at
                        // once: this arrow, the chip row below and whether template cards appear
                        // in the list.
                        IconButton(onClick = { viewModel.setTemplatesExpanded(!isTemplatesExpanded) }) {
                            Icon(
                                imageVector = if (isTemplatesExpanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                                contentDescription = if (isTemplatesExpanded) "Свернуть" else "Развернуть",
                                tint = com.example.masterplan.ui.theme.textBody
                            )
                        }
                    }
                    
                    // Collapsible Category List (Scrollable)
                    androidx.compose.animation.AnimatedVisibility(
                        visible = isTemplatesExpanded,
                        enter = androidx.compose.animation.expandVertically(),
                        exit = androidx.compose.animation.shrinkVertically()
                    ) {
                        // Chips scroll horizontally so any number of categories fits on one line.
                        // Selection uses plain equality, which is case-sensitive, unlike the
                        // filters above.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .horizontalScroll(androidx.compose.foundation.rememberScrollState())
                                .padding(bottom = 16.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Reads the same availableCategories value as the outer check, so the
                            // chips match the list that decided whether this header is shown.
                            val categories = availableCategories
                            categories.forEach { category ->
                                FilterChip(
                                    selected = selectedCategory == category,
                                    onClick = { viewModel.setSelectedCategory(category) },
                                    label = { Text(category) }
                                )
                            }
                        }
                    }

                }
                
                // When expanded, the chip row's bottom padding of 16dp separates the header from
                // the list; when collapsed, this spacer supplies the same 16dp gap.
                if (!isTemplatesExpanded) {
                     Spacer(Modifier.height(16.dp))
                }
            }

                // Extra bottom content padding of 80dp lets the last card scroll clear of anything
                // drawn over the lower edge.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentPadding = PaddingValues(bottom = 80.dp)
                ) {
                    // The update notice is the first item, so it sits above the create button
                    // whenever the view model reports an update.
                    if (isUpdateAvailable) item { UpdateNoticeItem(updateUrl, context) }
                    // Main action button with title
                    item {
                        // Title and create controls are kept in one lazy item so they scroll
                        // together as a single block.
                        Column(modifier = Modifier.fillMaxWidth()) {
                            // Title on its own line
                            Text(
                                text = "Создание сметы",
                                style = MaterialTheme.typography.titleMedium,
                                color = com.example.masterplan.ui.theme.textBody,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.padding(top = 8.dp, bottom = 12.dp)
                            )
                            
                            // When the selected category has no templates, the tap asks the view
                            // model to load templates and stays on this screen; only when at least
                            // one template matches does it navigate to the editor. The test button
                            // is offered only to profiles with access, and its count goes straight
                            // to createTestEstimate.
                            com.example.masterplan.ui.components.CreateEstimateCard(
                                onClick = {
                                    if (filteredTemplates.isEmpty()) {
                                         viewModel.loadTemplates()
                                    } else {
                                        onNavigateToEditScreen()
                                    }
                                },
                                onTestClick = { count ->
                                    viewModel.createTestEstimate(count) 
                                },
                                content = null,
                                icon = Icons.Default.Add,
                                showTestButton = userProfile?.hasAccess == true
                            )
                            // A second create control that also receives the category icon and
                            // color pair, so it matches the header styling.
                            CreateEstimateButtonItem(viewModel, onNavigateToEditScreen, categoryIcon to categoryColor)
                            
                            // Fixed 32dp gap before the rest of the list.
                            Spacer(modifier = Modifier.height(32.dp))
                        }
                    }
                    
                    // Templates loading indicator
                    if (isLoading && filteredTemplates.isEmpty() && userProfile?.hasAccess == true) {
                         // The spinner appears only while loading, with no matching templates and
                         // for a profile with access; once any template matches the category, it
                         // disappears even if loading continues.
                         item {
                             Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
                                  androidx.compose.material3.CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                             }
                         }
                    }


                    
                    // My estimates title
                    item {
                         // Header for the saved estimates section; when expanded, template cards
                         // are listed under it before the user's own estimates.
                         Text(
                            text = "Мои сметы",
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.padding(top = 8.dp, bottom = 8.dp)
                        )
                    }


                    
                    // Show public templates if expanded
                    if (isTemplatesExpanded) {
                        // Template cards are added only while expanded and only when the filtered
                        // list is non-empty.
                        if (filteredTemplates.isNotEmpty()) {
                             // LazyColumn keys must be unique across the whole list, so template
                             // ids must not collide with each other or with saved estimate ids in
                             // the same list.
                             items(filteredTemplates, key = { it.id }) { template ->
                                 com.example.masterplan.ui.components.TemplateCard(
                                     template = template,
                                     onClick = {
                                         // Create new estimate from template
                                         viewModel.createEstimateFromTemplate(template) {}
                                         onNavigateToEditScreen()
                                     },
                                     modifier = Modifier
                                         .fillMaxWidth()
                                         .padding(bottom = 12.dp)
                                         .animateItem()
                                 )
                             }
                        }
                    }

                    // Show user's saved estimates (filtered)
                    if (filteredSavedEstimates.isEmpty()) {
                        // The empty state depends only on availableCategories: with none known,
                        // the title is "Нет шаблонов"; with some known, it invites the user to
                        // create a first estimate.
                        item {
                            // Generic Empty State
                            val emptyMessage = if (availableCategories.isNotEmpty()) {
                                 "У вас пока нет смет. Нажмите «Создать смету», чтобы начать работу."
                            } else {
                                 "Здесь пока пусто..."
                            }
                            
                            // Vertical padding keeps the empty state clear of the header above it.
                            com.example.masterplan.ui.components.EmptyState(
                                title = if (availableCategories.isEmpty()) "Нет шаблонов" else "Создайте первую смету",
                                message = emptyMessage,
                                modifier = Modifier.padding(vertical = 32.dp)
                            )
                        }
                    } else {
                        // A card tap opens the estimate directly, while the options button only
                        // sets selectedEstimate, which makes the bottom sheet appear further down.
                        items(filteredSavedEstimates, key = { it.id }) { estimate ->
                            com.example.masterplan.ui.components.SavedEstimateCard(
                                estimate = estimate,
                                onClick = {
                                    onNavigateToSavedEstimate(estimate)
                                },
                                onOptionsClick = { selectedEstimate = estimate },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(bottom = 12.dp)
                                    .animateItem()
                            )
                        }
                    }
                }
            }

            // Loading overlay for export/sharing
            if (isExporting) {
                // Overlay drawn after the Column inside the same Box, so it covers the whole
                // screen content with a half-transparent dimmer while an export runs.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.5f)),
                    contentAlignment = Alignment.Center
                ) {
                    // Card with a progress indicator and message, centered over the dimmer.
                    Card {
                        Column(
                            modifier = Modifier.padding(24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(16.dp)
                        ) {
                            // Indeterminate, because the share helpers report no progress, only
                            // completion.
                            CircularProgressIndicator()
                            // Stays visible until the export job completes; isExporting is cleared
                            // only by the job's completion handler.
                            Text("Подготовка файла...")
                        }
                    }
                }
            }
        }
    }

    // Dialogs sit outside the Scaffold and are driven only by the local flags, so each one closes
    // by setting its flag back to false.
    if (showTelegramDialog) {
        // The confirm button opens the support chat through LocalUriHandler and then closes the
        // dialog; dismissing only closes it.
        AlertDialog(
            onDismissRequest = { showTelegramDialog = false },
            containerColor = androidx.compose.ui.graphics.Color.White,
            shape = RoundedCornerShape(24.dp),
            confirmButton = {
               Button(
                   onClick = {
                      uriHandler.openUri("https://t.me/example_support")
                      showTelegramDialog = false
                   },
                   modifier = Modifier.fillMaxWidth(),
                   shape = RoundedCornerShape(12.dp),
                   colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                       containerColor = androidx.compose.ui.graphics.Color(0xFF229ED9)
                   )
               ) {
                   // Button label naming the support handle that the link above opens.
                   Text("Перейти в @example_support", fontWeight = FontWeight.Bold)
               }
            },
            dismissButton = {
               TextButton(
                   onClick = { showTelegramDialog = false },
                   modifier = Modifier.fillMaxWidth()
               ) {
                   // Closes the dialog without opening anything.
                   Text("Закрыть", color = com.example.masterplan.ui.theme.textBody)
               }
            },
            icon = {
                Icon(
                    Icons.AutoMirrored.Rounded.Send,
                    contentDescription = null,
                    tint = Color(0xFF229ED9)
                )
            },
            title = { 
                Text(
                    "Нужна помощь?", 
                    style = MaterialTheme.typography.titleMedium,
                    color = com.example.masterplan.ui.theme.textBody,
                    fontWeight = FontWeight.Bold
                ) 
            },
            text = {
                Text(
                    "При возникновении вопросов обращайтесь в поддержку",
                    style = MaterialTheme.typography.bodyMedium,
                    color = com.example.masterplan.ui.theme.textBody,
                    lineHeight = 24.sp
                )
            }
        )
    }

    // The dialog closes only in onSuccess; on error the view model's message is shown as a toast
    // and the dialog stays open, so the user can retry without retyping.
    if (showFeedbackDialog) {
        com.example.masterplan.ui.components.FeedbackDialog(
            onDismiss = { showFeedbackDialog = false },
            onSend = { message ->
                viewModel.sendFeedback(
                    message,
                    onSuccess = {
                        showFeedbackDialog = false
                        android.widget.Toast.makeText(context, "Спасибо! Сообщение отправлено", android.widget.Toast.LENGTH_SHORT).show()
                    },
                    onError = { error -> android.widget.Toast.makeText(context, error, android.widget.Toast.LENGTH_SHORT).show() }
                )
            }
        )
    }

    // Confirm closes the dialog first and then calls onSignOut; cancel or an outside tap only
    // clears the flag.
    if (showLogoutDialog) {
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { showLogoutDialog = false },
            containerColor = androidx.compose.ui.graphics.Color.White,
            shape = RoundedCornerShape(16.dp),
            title = { androidx.compose.material3.Text("Выход из аккаунта") },
            text = { androidx.compose.material3.Text("Вы уверены, что хотите выйти?") },
            confirmButton = {
                androidx.compose.material3.Button(
                    onClick = {
                        showLogoutDialog = false
                        onSignOut()
                    },
                    colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                        containerColor = com.example.masterplan.ui.theme.errorRed
                    )
                ) {
                    // Confirm label, shown on an errorRed button to mark the action as
                    // destructive.
                    androidx.compose.material3.Text("Выйти")
                }
            },
            dismissButton = {
                androidx.compose.material3.TextButton(
                    onClick = { showLogoutDialog = false }
                ) {
                    // Cancel only clears showLogoutDialog.
                    androidx.compose.material3.Text("Отмена", color = com.example.masterplan.ui.theme.textBody)
                }
            }
        )
    }

    // Bottom Sheet for estimate options
    val estimate = selectedEstimate
    // Copied into a local val so the callbacks capture a stable non-null estimate even after
    // selectedEstimate is cleared. Every callback except the empty one clears selectedEstimate
    // first, which closes the sheet before its action runs.
    if (estimate != null) {
        // Arguments are positional. After the estimate and two flags come: dismiss, open, share as
        // PDF, share as images, an empty action and delete.
        com.example.masterplan.ui.components.EstimateOptionsSheet(
            estimate,
            false,
            true,
            { selectedEstimate = null },
            { 
                // Opening from the sheet uses the same navigation as tapping the card.
                selectedEstimate = null
                // The captured local is passed, not selectedEstimate, which was just set to null.
                onNavigateToSavedEstimate(estimate) 
            },
            { 
                selectedEstimate = null
                // The overlay is raised before the job starts; invokeOnCompletion clears it
                // whether the job succeeds, fails or is cancelled.
                isExporting = true
                // The helper returns the launched Job, which is what lets this call attach the
                // completion handler.
                shareEstimatePdf(coroutineScope, viewModel, context, estimate).invokeOnCompletion { isExporting = false }
            },
            { 
                selectedEstimate = null
                // Same overlay handling as the PDF export, around the image export.
                isExporting = true
                // Image export shares one or more PNG pages instead of a single PDF.
                shareEstimateImage(coroutineScope, viewModel, context, estimate).invokeOnCompletion { isExporting = false }
            },
            { },
            {
                // Closes the sheet and hands the estimate to the confirmation dialog instead of
                // deleting it directly.
                selectedEstimate = null
                // Setting this shows DeleteConfirmationDialog on the next recomposition.
                estimateToDelete = estimate
            }
        )
    }

    // Delete Confirmation Dialog
    if (estimateToDelete != null) {
        // The double-bang is guarded by the null check above; est is used only for the message,
        // while onConfirm reads estimateToDelete again when tapped.
        val est = estimateToDelete!!
        // Confirm deletes through the view model and clears the state; dismiss only clears it,
        // leaving the estimate untouched.
        DeleteConfirmationDialog(
            title = "Удаление сметы",
            message = "Вы действительно хотите удалить смету \"${est.name}\"?",
            onDismiss = { estimateToDelete = null },
            onConfirm = { 
                viewModel.deleteSavedEstimate(estimateToDelete!!)
                estimateToDelete = null
            }
        )
    }
}

/**
 * Builds a PDF for one estimate and opens the share chooser. The profile is read once from the
 * view model at launch, so settings changed during the export do not affect it. Errors from
 * generation, FileProvider or startActivity are caught and shown as a long toast on the main
 * thread.
 */
private fun shareEstimatePdf(
    scope: kotlinx.coroutines.CoroutineScope,
    model: EstimatesViewModel,
    context: android.content.Context,
    estimate: SavedEstimate
): kotlinx.coroutines.Job {
    // Runs on the IO dispatcher, so logo decoding and PDF rendering stay off the main thread; the
    // returned Job is what HomeScreen uses to clear isExporting.
    return scope.launch(kotlinx.coroutines.Dispatchers.IO) {
        // A null profile gives no access, the logo preference "DEFAULT" and the default table
        // color.
        val userProfile = model.userProfile.value
        // Subscription Check logic
        val hasAccess = userProfile?.hasAccess == true
        // Any preference other than "NONE", or "CUSTOM" with access, falls through to the default
        // logo branch below.
        val logoPref = userProfile?.logoPreference ?: "DEFAULT"
        
        // Color string used for the table header; a missing profile or color gives "#5B9BD5".
        val tableColorStr = userProfile?.tableColor ?: "#5B9BD5"
        // parseColor throws IllegalArgumentException on malformed input, so a stored value such as
        // "blue2" or "#12" falls back to the default color instead of aborting the export.
        val tableColor = try { android.graphics.Color.parseColor(tableColorStr) } catch (e: Exception) { android.graphics.Color.parseColor("#5B9BD5") }

        // Default logo is used unless the logo is turned off or a custom one is allowed
        var useDefaultLogo = false
        // The logo is chosen in one of three ways. "NONE" gives no logo and leaves useDefaultLogo
        // false. "CUSTOM" with access gives the decoded bitmap, or null if decoding fails. Any
        // other value, including "CUSTOM" without access or a missing profile, sets
        // useDefaultLogo, which the generator receives as is.
        val customLogo = if (logoPref == "NONE") {
            // "NONE" yields no bitmap and leaves useDefaultLogo false, so the generator receives
            // neither logo.
            null
        } else if (logoPref == "CUSTOM" && hasAccess) {
            // Custom Logo logic
            val base64 = userProfile?.logoBase64
            // A missing or empty base64 string also yields no logo, and useDefaultLogo stays false
            // here, so there is no fallback to the default logo.
            if (!base64.isNullOrEmpty()) {
                try {
                    // Base64.decode throws IllegalArgumentException on bad padding, which the
                    // catch turns into a null logo.
                    val imageBytes = android.util.Base64.decode(base64, android.util.Base64.DEFAULT)
                    // decodeByteArray returns null instead of throwing when the bytes are not an
                    // image, so a corrupt logo also ends as null.
                    android.graphics.BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                } catch (e: Exception) {
                    // The stack trace is only printed; the export continues without the custom
                    // logo.
                    e.printStackTrace()
                    null
                }
            } else {
                // Empty custom logo path: null bitmap with useDefaultLogo still false.
                null
            }
        } else {
             // Reached for "DEFAULT", any unknown preference, and "CUSTOM" without access, so
             // users without access see the default logo in place of their own.
             useDefaultLogo = true
             null 
        }

        try {
            // Generation happens inside the try, so an exception from PdfGenerator is reported by
            // the toast below rather than crashing the coroutine.
            val generator = PdfGenerator(context)
            val file = generator.generatePdf(
                estimate = estimate,
                customLogo = customLogo, 
                useDefaultLogo = useDefaultLogo, 
                headerColor = tableColor
            )
            
            // The authority must match a FileProvider declared with this suffix; otherwise
            // getUriForFile throws and the error toast is shown.
            val authority = "${context.packageName}.provider"
            // Also throws IllegalArgumentException if the file lies outside the paths configured
            // for that provider.
            val uri = FileProvider.getUriForFile(context, authority, file)

            // A single-file send intent with the PDF MIME type and a subject built from the
            // estimate name.
            val sendIntent = Intent(Intent.ACTION_SEND).apply {
                type = "application/pdf"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, "Смета: ${estimate.name}")
                // Lets the receiving app read the content URI without this app exposing a file
                // path.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            
            // The chooser is started on the main thread, switching from the IO dispatcher.
            withContext(kotlinx.coroutines.Dispatchers.Main) {
                // The chooser title is set here; the target app is left to the user.
                context.startActivity(Intent.createChooser(sendIntent, "Отправить смету PDF"))
            }

        } catch (e: Exception) {
            // Any failure, including one from generation, is shown as a long toast with the
            // exception message, which may be null and then appears as "null".
            withContext(kotlinx.coroutines.Dispatchers.Main) {
                android.widget.Toast.makeText(
                    context,
                    "Ошибка PDF: ${e.message}",
                    android.widget.Toast.LENGTH_LONG
                ).show()
            }
        }
    }
}

/**
 * Same flow as shareEstimatePdf, but renders the estimate into a list of image files and shares
 * them in one multi-item intent. An empty list is treated as a failure and reported with a short
 * toast instead of opening the chooser.
 */
private fun shareEstimateImage(
    scope: kotlinx.coroutines.CoroutineScope,
    model: EstimatesViewModel,
    context: android.content.Context,
    estimate: SavedEstimate
): kotlinx.coroutines.Job {
    // Runs on the IO dispatcher; the returned Job lets HomeScreen clear isExporting on completion.
    return scope.launch(kotlinx.coroutines.Dispatchers.IO) {
        // Profile snapshot taken once at launch, as in the PDF export.
        val userProfile = model.userProfile.value
        // Access decides whether a custom logo is allowed; a null profile counts as no access.
        val hasAccess = userProfile?.hasAccess == true
        // A missing preference is treated as "DEFAULT", which selects the default logo below.
        val logoPref = userProfile?.logoPreference ?: "DEFAULT"
         // Header color string with the same default as the PDF export.
         val tableColorStr = userProfile?.tableColor ?: "#5B9BD5"
        // Bad color strings fall back to "#5B9BD5", so a malformed setting never stops the export.
        val tableColor = try { android.graphics.Color.parseColor(tableColorStr) } catch (e: Exception) { android.graphics.Color.parseColor("#5B9BD5") }

        // Default logo is used unless the logo is turned off or a custom one is allowed
        var useDefaultLogo = false
        // Logo selection repeats the PDF rules: "NONE" gives no logo, "CUSTOM" with access gives
        // the decoded bitmap or null, and anything else sets useDefaultLogo.
        val customLogo = if (logoPref == "NONE") {
            // No bitmap, and useDefaultLogo stays false.
            null
        } else if (logoPref == "CUSTOM" && hasAccess) {
             // Custom logo is read from the same profile snapshot used for the access check.
             val base64 = userProfile?.logoBase64
            // A null or empty string skips decoding and leaves the image without any logo.
            if (!base64.isNullOrEmpty()) {
                // Decoding failures are caught here, so a bad stored logo does not stop the
                // export.
                try {
                    // Throws on malformed base64, which the catch below turns into a null logo.
                    val imageBytes = android.util.Base64.decode(base64, android.util.Base64.DEFAULT)
                    // Returns null for bytes that are not a decodable image.
                    android.graphics.BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                } catch (e: Exception) {
                    // Only logged; the images are still produced without the custom logo.
                    e.printStackTrace()
                    // A failed decode leaves customLogo null and useDefaultLogo false.
                    null
                }
            } else {
                // Empty custom logo: no bitmap and no default logo.
                null
            }
        } else {
             // Default logo for "DEFAULT", unknown values and "CUSTOM" without access.
             useDefaultLogo = true
             // The default logo is requested through the flag, not through a bitmap.
             null
        }

        try {
            // Image generation sits inside the try, so its exceptions end in the error toast.
            val generator = com.example.masterplan.utils.ImageGenerator(context)
            // May return several files, one per page; the intent text below reports the count.
            val files = generator.generateImages(
                estimate = estimate, 
                customLogo = customLogo,
                useDefaultLogo = useDefaultLogo, 
                headerColor = tableColor
            )
            
            // An empty result is treated as failure and never reaches the share chooser.
            if (files.isNotEmpty()) {
                // Same provider authority as the PDF export, so both helpers share one
                // FileProvider entry.
                val authority = "${context.packageName}.provider"
                // ArrayList is used because putParcelableArrayListExtra requires one.
                val uris = ArrayList<android.net.Uri>()
                // Each file is mapped to a content URI; a file outside the provider paths throws
                // and ends in the error toast.
                files.forEach { file ->
                    uris.add(FileProvider.getUriForFile(context, authority, file))
                }

                // ACTION_SEND_MULTIPLE is used even for a single page, so receivers always get
                // EXTRA_STREAM as a list.
                val sendIntent = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
                    // Every page is shared with the PNG MIME type.
                    type = "image/png"
                    // The whole URI list goes into EXTRA_STREAM at once.
                    putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                    // Subject repeats the estimate name, as in the PDF export.
                    putExtra(Intent.EXTRA_SUBJECT, "Смета: ${estimate.name}")
                    // The text mentions the page count only when there is more than one; three
                    // files give "Смета (Фото, 3 стр.) во вложении.".
                    if (uris.size > 1) {
                        putExtra(Intent.EXTRA_TEXT, "Смета (Фото, ${uris.size} стр.) во вложении.")
                    } else {
                        // Single-page wording without a count.
                        putExtra(Intent.EXTRA_TEXT, "Смета (Фото) во вложении.")
                    }
                    // Grants read access to every attached URI for the receiving app.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                
                // Starting the chooser is switched back to the main thread.
                withContext(kotlinx.coroutines.Dispatchers.Main) {
                    // The chooser title differs from the PDF export.
                    context.startActivity(Intent.createChooser(sendIntent, "Поделиться фото"))
                }
            } else {
                // Toasts need the main thread, so even the empty-result message switches back.
                withContext(kotlinx.coroutines.Dispatchers.Main) {
                    // Short toast for the empty result, without an exception message.
                    android.widget.Toast.makeText(context, "Ошибка: не удалось создать фото", android.widget.Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
             // Errors are shown as a long toast with the exception message, mirroring the PDF
             // export.
             withContext(kotlinx.coroutines.Dispatchers.Main) {
                // The "Ошибка:" prefix here differs from the PDF export's "Ошибка PDF:".
                android.widget.Toast.makeText(
                    context,
                    "Ошибка: ${e.message}",
                    android.widget.Toast.LENGTH_LONG
                ).show()
            }
        }
    }
}

/**
 * Reads the State value at call time, so the URL is the latest one emitted even if it changed
 * after the card was drawn.
 */
private fun launchUpdate(context: android.content.Context, updateUrl: androidx.compose.runtime.State<String>) {
    // An empty URL makes the tap do nothing: no activity and no message.
    if (updateUrl.value.isNotEmpty()) {
        try {
            // An explicit intent for UpdateRequiredActivity; it receives the URL under the
            // "download_url" extra.
            val intent = Intent(context, com.example.masterplan.update.UpdateRequiredActivity::class.java)
            intent.putExtra("download_url", updateUrl.value)
            // Failures while starting the activity are caught, logged under the "UpdateCheck" tag
            // and shown to the user as a short toast.
            context.startActivity(intent)
        } catch (e: Exception) {
            // The exception is passed to Log.e, so the stack trace is kept in the log.
            android.util.Log.e("UpdateCheck", "Error starting update activity", e)
            android.widget.Toast.makeText(
                context,
                "Ошибка запуска обновления",
                android.widget.Toast.LENGTH_SHORT
            ).show()
        }
    }
}

// Уведомление о новой версии: кнопка открывает экран обновления со ссылкой.
@Composable
fun androidx.compose.foundation.lazy.LazyItemScope.UpdateNoticeItem(updateUrlState: androidx.compose.runtime.State<String>, context: android.content.Context) {
    // Takes the State rather than a String and passes it through untouched, so launchUpdate reads
    // the URL only on tap.
    Card(
        modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
        colors = androidx.compose.material3.CardDefaults.cardColors(containerColor = Color(0xFFE3F2FD))
    ) {
        // Vertically centers the icon, message and button in one row.
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // Update icon tinted with the theme's primary blue.
            Icon(Icons.Default.SystemUpdate, contentDescription = null, tint = com.example.masterplan.ui.theme.primaryBlue)
            // Gap between the icon and the message text.
            Spacer(Modifier.width(12.dp))
            // weight(1f) lets the message take the remaining width, so the button stays at the
            // right edge and long text wraps instead of pushing it off.
            Text("Доступна новая версия приложения", Modifier.weight(1f), color = com.example.masterplan.ui.theme.textBody, fontWeight = FontWeight.SemiBold)
            // The button only delegates to launchUpdate, which checks for an empty URL and handles
            // failures.
            Button(onClick = { launchUpdate(context, updateUrlState) }) { Text("Обновить") }
        }
    }
}
