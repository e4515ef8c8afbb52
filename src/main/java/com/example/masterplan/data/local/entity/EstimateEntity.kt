package com.example.masterplan.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * updatedAt defaults to the clock when the object is built, not when the row is written.
 */
@Entity(tableName = "estimates")
data class EstimateEntity(
    @PrimaryKey val id: String,
    val userId: String,
    val name: String,
    val address: String,
    val date: Long,
    val totalAmount: Double,
    val type: String,
    val category: String,
    val isFromTemplate: Boolean,
    val templateId: String?,
    val isDraft: Boolean = false,
    val isSynced: Boolean = false,
    val updatedAt: Long = System.currentTimeMillis(),
    val isDeletedLocally: Boolean = false
)
