/*
 * Room entity for the templates table; orderIndex defaults to 0 when a caller omits it.
 */
package com.example.masterplan.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "templates")
data class TemplateEntity(
    @PrimaryKey val id: String,
    val name: String,
    val category: String,
    val type: String,
    val orderIndex: Int = 0
)
