/*
 * Room result type that pairs an estimate row with every item whose estimateId equals its id.
 */
package com.example.masterplan.data.local.entity

import androidx.room.Embedded
import androidx.room.Relation

data class EstimateWithItems(
    @Embedded val estimate: EstimateEntity,
    @Relation(
        parentColumn = "id",
        entityColumn = "estimateId"
    )
    val items: List<EstimateItemEntity>
)
