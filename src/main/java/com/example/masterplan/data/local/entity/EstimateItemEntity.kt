/*
 * Room entity for one line of an estimate, tied to its parent by estimateId.
 */
package com.example.masterplan.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting an estimate row cascades to its items, but setting isDeleted does not; the index speeds
 * lookups and joins by estimateId.
 */
@Entity(
    tableName = "estimate_items",
    foreignKeys = [
        ForeignKey(
            entity = EstimateEntity::class,
            parentColumns = ["id"],
            childColumns = ["estimateId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index(value = ["estimateId"])]
)
data class EstimateItemEntity(
    @PrimaryKey val id: String,
    val estimateId: String,
    val name: String,
    val unit: String,
    val quantity: Double,
    val price: Double,
    val order: Int,
    val section: String
)
