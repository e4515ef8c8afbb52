/*
 * Room row for one template item, tied to its template through templateId, with its quantity,
 * price, order and section.
 */
package com.example.masterplan.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "template_items")
data class TemplateItemEntity(
    @PrimaryKey val id: String,
    val templateId: String,
    val name: String,
    val unit: String,
    val quantity: Double,
    val price: Double,
    val order: Int,
    val section: String
)
