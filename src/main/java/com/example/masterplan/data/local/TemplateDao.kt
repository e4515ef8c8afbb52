/*
 * Caches templates and their items locally. getTemplatesWithItems reads each template with its
 * items, and updateTemplates swaps the whole set for a new one inside a single transaction.
 */
package com.example.masterplan.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.example.masterplan.data.local.entity.TemplateEntity
import com.example.masterplan.data.local.entity.TemplateItemEntity
import com.example.masterplan.data.local.entity.TemplateWithItems

/**
 * DAO для работы с шаблонами
 */
@Dao
interface TemplateDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTemplates(templates: List<TemplateEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTemplateItems(items: List<TemplateItemEntity>)

    @Transaction
    @Query("SELECT * FROM templates")
    suspend fun getTemplatesWithItems(): List<TemplateWithItems>

    @Query("DELETE FROM templates")
    suspend fun deleteAllTemplates()

    @Query("DELETE FROM template_items")
    suspend fun deleteAllTemplateItems()

    // Удаление и вставка выполняются одной транзакцией
    @Transaction
    suspend fun updateTemplates(
        templates: List<TemplateEntity>,
        items: List<TemplateItemEntity>
    ) {
        // Сначала удаляем старое
        deleteAllTemplateItems()
        // Both tables are emptied before inserting, so templates or items missing from the new
        // lists do not survive. If any step throws, the transaction rolls back and the old set
        // stays in place.
        deleteAllTemplates()
        // Потом вставляем новое
        insertTemplates(templates)
        // Items are inserted after their templates, the reverse of the delete order.
        insertTemplateItems(items)
    }
}
