/*
 * Declares the Room database holding estimates and their items, units, categories, and templates
 * and their items. It exposes the three DAOs through which these tables are read and written.
 */
package com.example.masterplan.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import com.example.masterplan.data.local.entity.CategoryEntity
import com.example.masterplan.data.local.entity.EstimateEntity
import com.example.masterplan.data.local.entity.EstimateItemEntity
import com.example.masterplan.data.local.entity.TemplateEntity
import com.example.masterplan.data.local.entity.TemplateItemEntity
import com.example.masterplan.data.local.entity.UnitEntity

/**
 * Schema version 2 must be raised whenever an entity changes. Because exportSchema is false, no
 * schema file is written to check migrations against.
 */
@Database(
    entities = [
        EstimateEntity::class,
        EstimateItemEntity::class,
        UnitEntity::class,
        CategoryEntity::class,
        TemplateEntity::class,
        TemplateItemEntity::class
    ],
    version = 2,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun estimateDao(): EstimateDao
    abstract fun dictionaryDao(): DictionaryDao
    abstract fun templateDao(): TemplateDao
}
