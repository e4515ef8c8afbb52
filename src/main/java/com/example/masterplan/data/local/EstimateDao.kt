/*
 * Stores each owner's estimates and their line items. A draft is read as a Flow, saved estimates
 * are listed live, and deletion is mostly soft through isDeleted, so the row stays in the table.
 * The isSynced flag marks rows changed locally. getUnsyncedEstimates returns those rows with their
 * items, including soft-deleted ones, since it does not filter on isDeleted, and updateSyncStatus
 * sets the flag. saveEstimateWithItems rewrites an estimate and its whole item list in one
 * transaction.
 */
package com.example.masterplan.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.example.masterplan.data.local.entity.EstimateEntity
import com.example.masterplan.data.local.entity.EstimateItemEntity
import com.example.masterplan.data.local.entity.EstimateWithItems
import kotlinx.coroutines.flow.Flow

@Dao
interface EstimateDao {

    // --- ЧЕРНОВИК ---
    @Query("SELECT * FROM estimates WHERE ownerId = :userId AND status = 'DRAFT' LIMIT 1")
    fun getDraftEstimate(userId: String): Flow<EstimateEntity?>

    /**
     * REPLACE lets this single call both create an estimate and overwrite one with the same id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertEstimate(estimate: EstimateEntity)

    // --- СОХРАНЕННЫЕ СМЕТЫ ---
    @Query("SELECT * FROM estimates WHERE ownerId = :userId AND status = 'SAVED' AND isDeleted = 0")
    fun getSavedEstimates(userId: String): Flow<List<EstimateEntity>>

    // Все активные сметы списком, а не потоком (Flow)
    @Query("SELECT * FROM estimates WHERE ownerId = :userId AND isDeleted = 0")
    suspend fun getAllEstimates(userId: String): List<EstimateEntity>

    // --- УДАЛЕННЫЕ СМЕТЫ ---
    @Query("SELECT * FROM estimates WHERE ownerId = :userId AND isDeleted = 1")
    suspend fun getDeletedEstimates(userId: String): List<EstimateEntity>

    /**
     * Hard delete, unlike markAsDeleted. A row removed here no longer shows up in
     * getUnsyncedEstimates.
     */
    @Query("DELETE FROM estimates WHERE id = :estimateId")
    suspend fun deleteEstimate(estimateId: String)

    @Query("DELETE FROM estimates WHERE ownerId = :userId AND status = 'DRAFT'")
    suspend fun clearDraft(userId: String)

    /**
     * Soft delete. Resetting isSynced to 0 makes getUnsyncedEstimates return the row again, while
     * getSavedEstimates and getAllEstimates stop returning it.
     */
    @Query("UPDATE estimates SET isDeleted = 1, isSynced = 0 WHERE id = :estimateId")
    suspend fun markAsDeleted(estimateId: String)

    @Query("UPDATE estimates SET isSynced = :isSynced WHERE id = :estimateId")
    suspend fun updateSyncStatus(estimateId: String, isSynced: Boolean)

    // --- ЭЛЕМЕНТЫ СМЕТЫ ---
    @Query("SELECT * FROM estimate_items WHERE estimateId = :estimateId")
    fun getEstimateItems(estimateId: String): Flow<List<EstimateItemEntity>>

    /**
     * An item whose id already exists is overwritten, not duplicated.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertItems(items: List<EstimateItemEntity>)

    @Query("DELETE FROM estimate_items WHERE id = :itemId")
    suspend fun deleteItem(itemId: String)

    @Query("DELETE FROM estimate_items WHERE estimateId = :estimateId")
    suspend fun clearItems(estimateId: String)

    // --- ВСПОМОГАТЕЛЬНЫЕ ---
    @Transaction
    @Query("SELECT * FROM estimates WHERE ownerId = :userId AND status = 'SAVED' AND isDeleted = 0")
    fun getSavedEstimatesWithItems(userId: String): Flow<List<EstimateWithItems>>

    // Сметы, которые НЕ СИНХРОНИЗИРОВАНЫ, вместе с их items
    @Query("SELECT * FROM estimates WHERE isSynced = 0 AND ownerId = :userId")
    @Transaction
    suspend fun getUnsyncedEstimates(userId: String): List<EstimateWithItems>

    @Transaction
    suspend fun saveEstimateWithItems(estimate: EstimateEntity, items: List<EstimateItemEntity>) {
        // Writing the estimate, then clearing its items, then inserting the new ones makes the
        // stored items match the list exactly: items left out are dropped, and an empty list
        // leaves none. All three steps commit or fail together.
        insertEstimate(estimate)
        clearItems(estimate.id)
        insertItems(items)
    }
}
