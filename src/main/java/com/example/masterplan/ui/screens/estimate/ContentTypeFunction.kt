package com.example.masterplan.ui.screens.estimate

import com.example.masterplan.model.EstimateItem

/**
 * Стабильная функция типа контента для LazyColumn.
 * Возвращает null — все строки считаются одного типа.
 */
internal fun contentTypeFunction(items: List<EstimateItem>): (Int) -> Any? = { index ->
    items[index]
    null
}
