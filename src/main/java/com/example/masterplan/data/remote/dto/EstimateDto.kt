/*
 * Plain transfer record for one estimate, holding header fields, a stored total and nested item
 * records.
 */
package com.example.masterplan.data.remote.dto

data class EstimateDto(
    val id: String,
    val userId: String,
    val name: String,
    val address: String,
    val date: Long,
    val updatedAt: Long,
    val totalAmount: Double,
    val type: String,
    val category: String,
    val items: List<EstimateItemDto>
)
