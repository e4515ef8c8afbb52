/*
 * Room entity for rows of the categories table, keyed by a string id.
 */
package com.example.masterplan.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "categories")
data class CategoryEntity(
    @PrimaryKey val id: String,
    val name: String,
    val orderIndex: Int
)
