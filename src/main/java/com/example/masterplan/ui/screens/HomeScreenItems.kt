/*
 * Builds the rows of the home screen's lazy list and the callbacks behind the template menu. The
 * LazyItemScope wrappers take Compose State objects unread and read `.value` inside the item, so
 * the read happens in that row's own composition, then forward plain values to the row
 * composables. The template card row owns its overflow-menu flag and hands it to the menu content.
 * The three action classes share that flag: each one sets it to false before doing its work. The
 * small factories return composable lambdas for the text and icon slots of menu entries.
 */
package com.example.masterplan.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.example.masterplan.model.EstimateTemplate
import com.example.masterplan.model.SavedEstimate
import com.example.masterplan.model.UserProfile
import com.example.masterplan.ui.components.EmptyState
import com.example.masterplan.ui.components.SyncStatusWidget
import com.example.masterplan.ui.components.TemplateCard
import com.example.masterplan.ui.theme.errorRed
import com.example.masterplan.ui.theme.primaryBlue
import com.example.masterplan.viewmodel.EstimatesViewModel
import kotlinx.coroutines.CoroutineScope

// Строки списка главного экрана (HomeScreenContent).

// Виджет подписки: нажатие ведёт к тарифам, крестик скрывает его.
@Composable
fun LazyItemScope.SubscriptionWidgetItem(userProfileState: State<UserProfile?>, onNavigateToSubscription: () -> Unit, viewModel: EstimatesViewModel) {
    // When the profile is still null the item returns before emitting anything, so the row takes
    // no space until the profile loads.
    val profile = userProfileState.value ?: return
    // A tap anywhere on the widget opens the tariffs screen. Dismissal is separate:
    // SyncStatusWidget's onDismiss calls dismissSubscriptionWidget on the view model.
    Box(Modifier.clickable(onClick = onNavigateToSubscription)) {
        SyncStatusWidget(
            syncCode = profile.activeProjectId,
            syncInterval = profile.syncIntervalMinutes,
            onDismiss = { viewModel.dismissSubscriptionWidget() }
        )
    }
}

@Composable
fun LazyItemScope.TemplatesControlsItem(
    viewModel: EstimatesViewModel,
    isTemplatesExpandedState: State<Boolean>,
    currentCategoryIconConfig: Pair<ImageVector, Color>,
    selectedCategoryState: State<String>,
    isDropdownExpandedState: MutableState<Boolean>,
    categoriesState: State<List<String>>
) {
    // Every state is unwrapped to its current value here except the dropdown flag, which stays a
    // MutableState so the row can both read it and toggle it.
    TemplatesRowItem(isTemplatesExpandedState.value, currentCategoryIconConfig, selectedCategoryState.value, isDropdownExpandedState, categoriesState.value, viewModel)
}

@Composable
fun LazyItemScope.TemplatesTitleItem(selectedCategoryState: State<String>) {
    CategoryTitleItem(selectedCategoryState.value)
}

@Composable
fun LazyItemScope.NoTemplatesItem() {
    EmptyState(title = "Нет шаблонов", message = "Для этой категории пока нет шаблонов")
}

@Composable
fun LazyItemScope.CreateEstimateButtonItem(viewModel: EstimatesViewModel, onNavigateToEditScreen: () -> Unit, categoryIconConfig: Pair<ImageVector, Color>) {
    // The result of CreateEstimateItem is invoked by hand in the compiled composable calling form:
    // the item scope as receiver, the current Composer, and a changed mask of 0, which passes no
    // hints about unchanged parameters.
    CreateEstimateItem(viewModel, onNavigateToEditScreen, categoryIconConfig)(this, currentComposer, 0)
}

@Composable
fun LazyItemScope.EstimatesTitleItem(selectedCategoryState: State<String>) {
    // Same hand-invoked calling form as above. The category state is passed unread, so the header
    // reads it itself.
    EstimatesListHeader(selectedCategoryState)(this, currentComposer, 0)
}

@Composable
fun LazyItemScope.NoEstimatesItem(selectedCategoryState: State<String>) {
    // The message embeds the currently selected category name in quotes, so it changes whenever
    // the selection changes.
    EmptyState(title = "Нет смет", message = "В категории «${selectedCategoryState.value}» пока нет смет")
}

// Карточка шаблона: нажатие создаёт смету по шаблону, меню — действия над шаблоном.
@Composable
fun LazyItemScope.HomeScreenTemplateItem(
    template: EstimateTemplate,
    currentCategoryIconConfig: Pair<ImageVector, Color>,
    viewModel: EstimatesViewModel,
    onNavigateToEditScreen: () -> Unit,
    scope: CoroutineScope,
    context: Context
) {
    // Remembered in this item's composition, so each template card has its own menu-open flag,
    // starting closed.
    val templateMenuExpanded = remember { mutableStateOf(false) }
    Box(Modifier.fillMaxWidth()) {
        TemplateCard(
            template = template,
            onClick = remember(viewModel, template, onNavigateToEditScreen) { CreateFromTemplateAction(viewModel, template, onNavigateToEditScreen) },
            modifier = Modifier.fillMaxWidth()
        )
        // Overlays the overflow button on the card's right edge, vertically centred, instead of
        // placing it beside the card.
        Box(Modifier.align(Alignment.CenterEnd)) {
            IconButton(onClick = { templateMenuExpanded.value = true }) {
                Icon(Icons.Default.MoreVert, contentDescription = "Действия с шаблоном", tint = currentCategoryIconConfig.second)
            }
            // The menu is anchored to this inner Box. Its content is invoked in the compiled
            // composable form with the menu's scope as receiver, and it receives the same open
            // flag so its entries can close the menu.
            DropdownMenu(
                expanded = templateMenuExpanded.value,
                onDismissRequest = { templateMenuExpanded.value = false }
            ) { TemplateDropdownContent(viewModel, template, onNavigateToEditScreen, scope, context, templateMenuExpanded)(this, currentComposer, 0) }
        }
    }
}

@Composable
fun CategoryIcon(currentCategoryIconConfig: Pair<ImageVector, Color>) {
    Icon(currentCategoryIconConfig.first, contentDescription = null, tint = currentCategoryIconConfig.second)
}

@Composable
fun TemplatesToggleIcon(isTemplatesExpanded: Boolean) {
    // fillMaxSize centres the 32 dp arrow in whatever space the parent gives this icon.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Icon(
            if (isTemplatesExpanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
            contentDescription = if (isTemplatesExpanded) "Скрыть шаблоны" else "Показать шаблоны",
            tint = primaryBlue,
            modifier = Modifier.size(32.dp)
        )
    }
}

@Composable
fun DropdownCategories(categories: List<String>, viewModel: EstimatesViewModel, isDropdownExpanded: MutableState<Boolean>) {
    // Adds one entry per category; an empty list gives an empty menu. Picking an entry stores the
    // category in the view model and then closes the dropdown by writing false to the shared flag.
    categories.forEach { category ->
        DropdownMenuItem(
            text = { Text(category) },
            onClick = {
                viewModel.setSelectedCategory(category)
                isDropdownExpanded.value = false
            }
        )
    }
}

fun selectedCategoryName(selectedCategory: State<String>): String = selectedCategory.value

/**
 * Each of these factories returns a fresh composable lambda on every call. They come in text/icon
 * pairs for the edit, create and delete entries, and only the delete pair is tinted errorRed.
 */
fun openInEditorText(): @Composable () -> Unit = { Text("Открыть в редакторе") }

fun openInEditorIcon(): @Composable () -> Unit = { Icon(Icons.Default.Edit, contentDescription = null) }

fun createEstimateText(): @Composable () -> Unit = { Text("Создать смету") }

fun createEstimateIcon(): @Composable () -> Unit = { Icon(Icons.Default.Add, contentDescription = null) }

fun deleteTemplateText(): @Composable () -> Unit = { Text("Удалить", color = errorRed) }

fun deleteTemplateIcon(): @Composable () -> Unit = { Icon(Icons.Default.Delete, contentDescription = null, tint = errorRed) }

/**
 * Writes into a shared MutableState, so every composable reading selectedEstimate recomposes with
 * the new estimate.
 */
fun selectEstimate(selectedEstimate: MutableState<SavedEstimate?>, estimate: SavedEstimate) {
    selectedEstimate.value = estimate
}

// Открывает смету по шаблону в редакторе.
internal class EditTemplate(
    private val viewModel: EstimatesViewModel,
    private val template: EstimateTemplate,
    private val templateMenuExpanded: MutableState<Boolean>,
    private val onNavigateToEditScreen: () -> Unit,
) : () -> Unit {
    /**
     * The menu is closed first. A CreateFromTemplateAction is then built and invoked at once, so
     * this entry does the same thing as tapping the card.
     */
    override fun invoke() {
        templateMenuExpanded.value = false
        CreateFromTemplateAction(viewModel, template, onNavigateToEditScreen)()
    }
}

// Создаёт по шаблону сохранённую смету, не открывая редактор.
internal class UseTemplate(
    private val template: EstimateTemplate,
    private val templateMenuExpanded: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val viewModel: EstimatesViewModel,
    private val context: Context,
) : () -> Unit {
    /**
     * The menu is closed first. The save is started only inside createEstimateFromTemplate's
     * completion callback, and the toast only inside the save's callback, so the order is create,
     * then save, then notify. The toast names the template.
     */
    override fun invoke() {
        templateMenuExpanded.value = false
        viewModel.createEstimateFromTemplate(template) {
            viewModel.saveCurrentEstimate {
                Toast.makeText(context, "Смета «${template.name}» создана", Toast.LENGTH_SHORT).show()
            }
        }
    }
}

// Шаблоны приходят с сервера только для чтения: удалить их из приложения нельзя.
internal class DeleteTemplate(
    private val template: EstimateTemplate,
    private val templateMenuExpanded: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val viewModel: EstimatesViewModel,
    private val context: Context,
) : () -> Unit {
    /**
     * Only closes the menu and shows a long toast; the view model is never called, so the template
     * stays in place.
     */
    override fun invoke() {
        templateMenuExpanded.value = false
        Toast.makeText(context, "Шаблон «${template.name}» нельзя удалить: шаблоны загружаются с сервера", Toast.LENGTH_LONG).show()
    }
}

/**
 * The JVM form of a composable lambda (FunctionN with Composer and changed). An explicit `as` to a
 * function type checks the arity, and a composable lambda reports arity 2, so the cast is unchecked.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> composableBody(content: Any): T = content as T
