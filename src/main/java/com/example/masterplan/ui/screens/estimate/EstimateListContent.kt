package com.example.masterplan.ui.screens.estimate

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.example.masterplan.model.EstimateItem
import com.example.masterplan.ui.components.TableHeader

/**
 * Таблица позиций раздела: шапка в цвет раздела, строки со свайпом для удаления и строка
 * «Добавить позицию» в конце.
 */
@Composable
fun EstimateListContent(
    items: List<EstimateItem>,
    modifier: Modifier = Modifier,
    headerColor: Color,
    backgroundColor: Color,
    onEditName: (EstimateItem) -> Unit,
    onEditUnit: (EstimateItem) -> Unit,
    onEditQty: (EstimateItem) -> Unit,
    onEditPrice: (EstimateItem) -> Unit,
    onDeleteItem: (EstimateItem) -> Unit,
    onAddPosition: () -> Unit,
    rowMenu: @Composable (EstimateItem, Boolean, () -> Unit) -> Unit
) {
    Column(modifier = modifier) {
        TableHeader(backgroundColor = headerColor)
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // The index is part of the key, so items without an id never share a key.
            items(
                count = items.size,
                key = itemKeyFunction(items) { index, item -> "$index:${item.id}" },
                contentType = contentTypeFunction(items),
                itemContent = estimateItemSlot(items, onDeleteItem, backgroundColor, onEditName, onEditUnit, onEditQty, onEditPrice, rowMenu)
            )
            item(key = "add_item", content = addItemSlot(onAddPosition))
        }
    }
}
