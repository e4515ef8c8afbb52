/*
 * Reusable estimate blueprint that bundles a category, a type and model line items, with every
 * field defaulted.
 */
package com.example.masterplan.model

data class EstimateTemplate(
    val id: String = "",
    val name: String = "",
    val category: String = "",
    val items: List<EstimateItem> = emptyList(),
    val type: String = "general"
)
