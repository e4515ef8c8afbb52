/*
 * Renders the estimate editor body in Compose: a loading animation, or a strip of section tabs
 * with an add button above either an empty-state panel or the item list. EstimateContent remembers
 * some local state, wraps its incoming values in State holders, builds an EstimateTableScreenBody
 * and invokes it at once with the padding. The body reports user actions by writing to
 * MutableState fields. Most of those fields are Relay objects that forward each write to one of
 * EstimateContent's callbacks, while tab selection and new items go straight to the view model.
 * The row menu keeps a one-item clipboard of copied positions across recompositions.
 */
package com.example.masterplan.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.masterplan.model.EstimateItem
import com.example.masterplan.model.SavedEstimate
import com.example.masterplan.ui.components.LoadingAnimation
import com.example.masterplan.ui.components.SectionTabs
import com.example.masterplan.ui.screens.estimate.EmptyStateContent
import com.example.masterplan.ui.screens.estimate.EstimateListContent
import com.example.masterplan.ui.theme.textPrimary
import com.example.masterplan.viewmodel.EstimatesViewModel

/**
 * Holds every input as a field so that invoke can be called like a composable function. State
 * fields are read at composition or click time, and writes to the MutableState fields are how the
 * body reports actions, alongside its direct view model calls and rowMenu.
 */
private class EstimateTableScreenBody(
    private val isLoading: State<Boolean>,
    private val sections: List<String>,
    private val displayedItems: List<EstimateItem>,
    private val currentTheme: SectionTheme,
    private val activeSection: State<String>,
    private val viewModel: EstimatesViewModel,
    private val items: State<List<EstimateItem>>,
    private val sectionHeaderColors: List<Color>,
    private val sectionToRename: MutableState<String?>,
    private val showRenameSectionDialog: MutableState<Boolean>,
    private val showAddSectionDialog: MutableState<Boolean>,
    private val isEstimateVisible: MutableState<Boolean>,
    private val itemToEditName: MutableState<EstimateItem?>,
    private val itemToEditUnit: MutableState<EstimateItem?>,
    private val itemToEditQty: MutableState<EstimateItem?>,
    private val itemToEditPrice: MutableState<EstimateItem?>,
    private val itemPendingDelete: MutableState<EstimateItem?>,
    private val savedEstimates: State<List<SavedEstimate>>,
    private val rowMenu: @Composable (EstimateItem, Boolean, () -> Unit) -> Unit,
) {
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // White full-size container inside the scaffold padding. The loading branch replaces all
        // content, so tabs and list are absent while isLoading is true.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(Color.White)
        ) {
            // Индикатор загрузки
            if (isLoading.value) {
                LoadingAnimation(Modifier.align(Alignment.Center).padding(50.dp))
            } else {
                Column(modifier = Modifier.fillMaxSize()) {

                    Spacer(Modifier.height(8.dp))

                    // Табы секций
                    if (sections.isNotEmpty()) {
                        // The whole row is omitted when there are no section names, which also
                        // hides the add-section button.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(Color(0xFFF5F5F5))
                                .height(36.dp),
                        ) {
                            // weight(1f) lets the tabs take the width left over after the divider
                            // and the plus button.
                            Box(modifier = Modifier.weight(1f)) {
                                // Selecting a tab calls viewModel.setActiveSection directly. A
                                // long press records the section first and then sets the rename
                                // flag, and that order matters because the rename Relay reads
                                // sectionToRename at the moment the flag is written.
                                SectionTabs(
                                    sections = sections,
                                    activeSection = activeSection.value,
                                    tabColors = sectionHeaderColors,
                                    onSectionSelected = { newSection -> viewModel.setActiveSection(newSection) },
                                    onSectionLongClick = { section ->
                                        sectionToRename.value = section
                                        showRenameSectionDialog.value = true
                                    }
                                )
                            }

                            // РАЗДЕЛИТЕЛЬ ПЕРЕД ПЛЮСОМ
                            VerticalDivider(
                                modifier = Modifier.fillMaxHeight(),
                                thickness = 1.dp,
                                color = Color.Black.copy(alpha = 0.1f)
                            )

                            // Each click writes true again, and the Relay forwards every
                            // assignment even when the value is already true, so onSectionAdd runs
                            // once per click.
                            Box(
                                modifier = Modifier
                                    .background(Color(0xFFF5F5F5))
                                    .clickable { showAddSectionDialog.value = true }
                                    .padding(horizontal = 16.dp)
                                    .fillMaxHeight(),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Add,
                                    contentDescription = "Добавить раздел",
                                    modifier = Modifier.align(Alignment.Center),
                                    tint = textPrimary.copy(alpha = 0.6f)
                                )
                            }
                        }
                    }
                    // Пустой экран, пока смета скрыта и позиций нет; иначе список позиций
                    if (!isEstimateVisible.value && items.value.isEmpty()) {
                        // Shown only while the estimate has not been opened and the full item list
                        // is empty. Once isEstimateVisible is true, the list branch is used even
                        // if all items are later removed.
                        EmptyStateContent(
                            recentEstimates = savedEstimates.value,
                            onEnterPricesClick = {
                                isEstimateVisible.value = true
                                if (items.value.isEmpty()) {
                                    // Reads items through the updated State, so the check uses the
                                    // list from the latest composition at click time. When there
                                    // are no items, one blank position is added in the active
                                    // section.
                                    addNewItem(viewModel, activeSection, isEstimateVisible)
                                }

                            }
                        )
                    } else {

                        // Edit and delete taps only assign the chosen item to the matching Relay,
                        // which hands it to EstimateContent's callback. displayedItems may be a
                        // subset of items, and the row menu indexes into the full list.
                        EstimateListContent(
                            items = displayedItems,
                            modifier = Modifier.fillMaxWidth().weight(1f),
                            headerColor = currentTheme.headerColor,
                            backgroundColor = currentTheme.backgroundColor,
                            onEditName = { itemToEditName.value = it },
                            onEditUnit = { itemToEditUnit.value = it },
                            onEditQty = { itemToEditQty.value = it },
                            onEditPrice = { itemToEditPrice.value = it },
                            onDeleteItem = { itemPendingDelete.value = it },
                            onAddPosition = { addNewItem(viewModel, activeSection, isEstimateVisible) },
                            rowMenu = rowMenu
                        )
                    }
                }
            }
        }
    }
}

/** Новая пустая позиция в активном разделе; смета после этого показывается списком. */
private fun addNewItem(viewModel: EstimatesViewModel, activeSection: State<String>, isEstimateVisible: MutableState<Boolean>) {
    // Both callers go through here, so the flag is true whenever a new item has been requested,
    // and the body renders the list instead of the empty state from then on.
    isEstimateVisible.value = true
    // A blank position with zero quantity and price, placed in whichever section is active at call
    // time because it is read from the State rather than a captured string.
    viewModel.addItem(EstimateItem(name = "Новая позиция", unit = "шт", quantity = 0.0, price = 0.0, section = activeSection.value))
}

/** Флаг, запись в который тело экрана передаёт обработчику редактора. */
private class Relay<T>(initial: T, private val onSet: (T) -> Unit) : MutableState<T> {
    /**
     * Plain field, not snapshot state: writes fire onSet but do not trigger recomposition
     * themselves. Each EstimateContent composition creates new Relays that start from the initial
     * value.
     */
    override var value: T = initial
        set(v) { field = v; onSet(v) }
    override fun component1(): T = value
    /**
     * The setter lambda assigns through value, so writes made after destructuring also call onSet.
     */
    override fun component2(): (T) -> Unit = { value = it }
}

/**
 * Тело экрана редактора: рисует его [EstimateTableScreenBody]; выбор позиции, раздела и
 * удаление уходят в обработчики EstimateTableScreen.
 */
@Composable
fun EstimateContent(
    paddingValues: PaddingValues,
    isLoading: Boolean,
    sectionNames: List<String>,
    displayItems: List<EstimateItem>,
    theme: SectionTheme,
    activeSection: String,
    onSectionSelected: (String) -> Unit,
    onSectionLongClick: (String) -> Unit,
    onSectionAdd: () -> Unit,
    items: List<EstimateItem>,
    sectionColors: List<Color>,
    onMoveItem: (Int, Int) -> Unit,
    onShowAddSection: () -> Unit,
    onAddItem: (String) -> Unit,
    scrollToLastItem: Boolean,
    onScrolledToLastItem: () -> Unit,
    onEditName: (EstimateItem) -> Unit,
    onEditUnit: (EstimateItem) -> Unit,
    onEditQuantity: (EstimateItem) -> Unit,
    onEditPrice: (EstimateItem) -> Unit,
    onModifyItem: (EstimateItem) -> Unit,
    onPasteAboveRequested: (List<EstimateItem>) -> Unit,
    onPasteBelowRequested: (List<EstimateItem>) -> Unit,
    onDeleteItem: (EstimateItem) -> Unit,
    savedEstimates: List<SavedEstimate>,
    viewModel: EstimatesViewModel
) {
    // Remembered across recompositions. Only the long-press handler writes it, and the rename
    // Relay reads it.
    val sectionToRename = remember { mutableStateOf<String?>(null) }
    // Starts false, so the empty state shows on first composition when there are no items. It
    // becomes true once the user enters prices or adds a position, and stays true while this
    // composition is kept.
    val isEstimateVisible = remember { mutableStateOf(false) }
    // Clipboard for the row menu. Copy replaces it with a one-element list, so it holds at most
    // one item, and the paste entries appear only after something has been copied.
    val copiedItems = remember { mutableStateOf<List<EstimateItem>>(emptyList()) }
    // rememberUpdatedState gives the body State objects that hold the latest argument values. The
    // body is rebuilt and invoked with paddingValues on every recomposition. The rename Relay
    // fires onSectionLongClick only on true with a non-null section, and the item Relays ignore
    // null writes.
    EstimateTableScreenBody(
        isLoading = rememberUpdatedState(isLoading),
        sections = sectionNames,
        displayedItems = displayItems,
        currentTheme = theme,
        activeSection = rememberUpdatedState(activeSection),
        viewModel = viewModel,
        items = rememberUpdatedState(items),
        sectionHeaderColors = sectionColors,
        sectionToRename = sectionToRename,
        showRenameSectionDialog = Relay(false) { if (it) sectionToRename.value?.let(onSectionLongClick) },
        showAddSectionDialog = Relay(false) { if (it) onSectionAdd() },
        isEstimateVisible = isEstimateVisible,
        itemToEditName = Relay(null) { it?.let(onEditName) },
        itemToEditUnit = Relay(null) { it?.let(onEditUnit) },
        itemToEditQty = Relay(null) { it?.let(onEditQuantity) },
        itemToEditPrice = Relay(null) { it?.let(onEditPrice) },
        itemPendingDelete = Relay(null) { it?.let(onDeleteItem) },
        savedEstimates = rememberUpdatedState(savedEstimates),
        // Перемещение по индексам всего списка (показан может быть только раздел); вставка — скопированного
        rowMenu = { item, expanded, onDismiss ->
            val index = items.indexOf(item)
            DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
                // The index comes from the full items list via indexOf. For example, an item at
                // index 5 of all items moves with onMoveItem(5, 4) even when only its section is
                // displayed.
                DropdownMenuItem(text = { Text("Переместить вверх") }, onClick = { onDismiss(); onMoveItem(index, index - 1) })
                // Moving down passes the next full-list index, for example (5, 6) for the item at
                // index 5.
                DropdownMenuItem(text = { Text("Переместить вниз") }, onClick = { onDismiss(); onMoveItem(index, index + 1) })
                // onDismiss runs before each action, so the menu closes first.
                DropdownMenuItem(text = { Text("Копировать") }, onClick = { onDismiss(); copiedItems.value = listOf(item) })
                if (copiedItems.value.isNotEmpty()) {
                    // Both paste entries pass the whole copied list, which holds at most one item,
                    // to the parent's handler.
                    DropdownMenuItem(text = { Text("Вставить выше") }, onClick = { onDismiss(); onPasteAboveRequested(copiedItems.value) })
                    DropdownMenuItem(text = { Text("Вставить ниже") }, onClick = { onDismiss(); onPasteBelowRequested(copiedItems.value) })
                }
            }
        }
    )(paddingValues)
}
