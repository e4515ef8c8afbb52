/*
 * Room units row with an integer key; orderIndex defaults to 0.
 */
package com.example.masterplan.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "units")
data class UnitEntity(
    @PrimaryKey val id: Int,
    val name: String,
    val orderIndex: Int = 0
)
