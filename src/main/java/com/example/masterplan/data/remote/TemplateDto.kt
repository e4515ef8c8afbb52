/*
 * Network form of a template whose items reuse EstimateItemDto; order_index defaults to 0.
 */
package com.example.masterplan.data.remote

import com.example.masterplan.data.remote.dto.EstimateItemDto

data class TemplateDto(
    val id: String,
    val name: String,
    val category: String,
    val type: String,
    val items: List<EstimateItemDto>,
    val order_index: Int = 0
)
