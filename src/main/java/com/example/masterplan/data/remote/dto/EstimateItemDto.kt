/*
 * Transfer record for one estimate line, in which every field is required because none has a
 * default.
 */
package com.example.masterplan.data.remote.dto

data class EstimateItemDto(
    val id: String,
    val name: String,
    val unit: String,
    val quantity: Double,
    val price: Double,
    val section: String,
    val order: Int
)
