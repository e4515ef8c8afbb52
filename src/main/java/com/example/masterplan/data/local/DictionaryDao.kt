/*
 * Keeps the unit and category reference lists locally. Plain reads return whole tables, and the
 * update methods replace a list wholesale by clearing its table and inserting the new rows in one
 * transaction.
 */
package com.example.masterplan.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.example.masterplan.data.local.entity.CategoryEntity
import com.example.masterplan.data.local.entity.UnitEntity

/**
 * DAO для работы со справочниками в локальной БД
 */
@Dao
interface DictionaryDao {

    @Query("SELECT * FROM units")
    suspend fun getUnits(): List<UnitEntity>

    @Query("SELECT * FROM categories")
    suspend fun getCategories(): List<CategoryEntity>

    /**
     * REPLACE overwrites a row whose primary key already exists instead of failing the insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertUnits(units: List<UnitEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCategories(categories: List<CategoryEntity>)

    @Query("DELETE FROM units")
    suspend fun clearUnits()

    @Query("DELETE FROM categories")
    suspend fun clearCategories()

    // Полная замена справочника: очистка и вставка
    @Transaction
    suspend fun updateUnits(units: List<UnitEntity>) {
        // Clearing first drops rows absent from the new list, and an empty list leaves the table
        // empty. If either step fails, the transaction rolls both back and the old list stays.
        clearUnits()
        insertUnits(units)
    }

    @Transaction
    suspend fun updateCategories(categories: List<CategoryEntity>) {
        clearCategories()
        insertCategories(categories)
    }
}
