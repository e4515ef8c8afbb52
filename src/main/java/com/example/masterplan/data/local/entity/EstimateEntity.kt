/*
 * Room entity for one estimate row; the userId property is stored under the column ownerId, so
 * hand-written SQL must use that name.
 */
package com.example.masterplan.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * updatedAt defaults to the clock time in milliseconds when the object is built, not when it is
 * saved.
 */
@Entity(tableName = "estimates")
data class EstimateEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "ownerId") val userId: String,
    val name: String,
    val address: String,
    val date: Long,
    val totalAmount: Double,
    val type: String,
    val category: String,
    val isFromTemplate: Boolean,
    val templateId: String?,
    val status: String = "SAVED",
    val isSynced: Boolean = false,
    val updatedAt: Long = System.currentTimeMillis(),
    val isDeleted: Boolean = false
)
