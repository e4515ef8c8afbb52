/*
 * Keeps a local database as the source for every read and fills it from a remote API where it can.
 * Templates, categories and units are fetched from the server and written locally first, with any
 * failure ignored, and then read back from the DAOs. Estimates are saved locally with isSynced set
 * to false and then pushed to the server; deletes only mark a row until the server confirms.
 * syncWithServer works in a fixed order: pending deletes, then unsynced rows, then server copies
 * newer than the local ones. Estimate and metadata calls send a Firebase ID token as a Bearer
 * header, so with no signed-in user they return empty results or do nothing.
 */
package com.example.masterplan.data.repository

import com.example.masterplan.data.local.DictionaryDao
import com.example.masterplan.data.local.EstimateDao
import com.example.masterplan.data.local.TemplateDao
import com.example.masterplan.data.local.entity.CategoryEntity
import com.example.masterplan.data.local.entity.EstimateEntity
import com.example.masterplan.data.local.entity.TemplateEntity
import com.example.masterplan.data.local.entity.TemplateItemEntity
import com.example.masterplan.data.local.entity.UnitEntity
import com.example.masterplan.data.remote.ApiService
import com.example.masterplan.model.EstimateItem
import com.example.masterplan.model.EstimateTemplate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await

class EstimatesRepository(
    private val estimateDao: EstimateDao,
    private val templateDao: TemplateDao,
    private val dictionaryDao: DictionaryDao,
    private val apiService: ApiService,
    private val auth: com.google.firebase.auth.FirebaseAuth
) {

    /**
     * An empty server list leaves the cached templates untouched. Any exception from the fetch or
     * the local write is printed and ignored, so callers still get whatever the database held
     * before.
     */
    suspend fun getTemplates(): List<EstimateTemplate> {
        // Attempt to sync
        try {
            val remoteTemplates = apiService.getTemplates()
            if (remoteTemplates.isNotEmpty()) {
                val templates = remoteTemplates.map { 
                    TemplateEntity(it.id, it.name, it.category, it.type, it.order_index) 
                }
                // Server items with an empty id get a random UUID, so such an item receives a
                // different id on every sync.
                val items = remoteTemplates.flatMap { template ->
                    template.items.map { item ->
                        TemplateItemEntity(
                            id = item.id.ifEmpty { java.util.UUID.randomUUID().toString() },
                            templateId = template.id,
                            name = item.name,
                            unit = item.unit,
                            quantity = item.quantity,
                            price = item.price,
                            order = item.order,
                            section = item.section
                        )
                    }
                }
                // Templates and all their items go to the DAO in one call.
                templateDao.updateTemplates(templates, items)
            }
        } catch (e: Exception) {
            // Fallback to local DB if offline
            e.printStackTrace()
        }

        // Return from local DB
        return try {
            // sortedBy is stable, so items with orders 3, 1, 2 come out as 1, 2, 3, and items with
            // equal order keep the order the DAO returned them in.
            templateDao.getTemplatesWithItems().map { relation ->
                EstimateTemplate(
                    id = relation.template.id,
                    name = relation.template.name,
                    category = relation.template.category,
                    type = relation.template.type,
                    items = relation.items.sortedBy { it.order }.map { item ->
                        EstimateItem(
                            id = item.id,
                            name = item.name,
                            unit = item.unit,
                            quantity = item.quantity,
                            price = item.price,
                            order = item.order,
                            section = item.section
                        )
                    }
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // A failed read returns an empty list, which callers cannot tell apart from having no
            // templates.
            emptyList()
        }
    }

    suspend fun getCategories(): List<String> {
        try {
            val remoteCategories = apiService.getCategories()
            if (remoteCategories.list.isNotEmpty()) {
                // Keep the server's order
                val orderedCategories = remoteCategories.list.mapIndexed { index, dto ->
                    CategoryEntity(id = dto.id, name = dto.name, orderIndex = index)
                }
                dictionaryDao.updateCategories(orderedCategories)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return try {
            // Only the names are returned. Ids and orderIndex stay in the database.
            dictionaryDao.getCategories().map { it.name }
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }

    suspend fun getUnits(): List<String> {
        try {
            val remoteUnits = apiService.getUnits()
            if (remoteUnits.isNotEmpty()) {
                val units = remoteUnits.map { 
                    // Unlike categories, units take their orderIndex from the server's own order
                    // field rather than from their position in the list.
                    UnitEntity(id = it.id, name = it.name, orderIndex = it.order) 
                }
                dictionaryDao.updateUnits(units)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return try {
            dictionaryDao.getUnits().map { it.name }
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }

    suspend fun getSavedEstimates(): Flow<List<com.example.masterplan.model.SavedEstimate>> {
        // With no signed-in user the flow emits a single empty list and the DAO is never queried.
        val userId = auth.currentUser?.uid ?: return kotlinx.coroutines.flow.flowOf(emptyList())
        // Each list the DAO emits is converted to model objects, with every estimate's items
        // sorted by order.
        return estimateDao.getSavedEstimatesWithItems(userId).map { entities ->
            entities.map { relation ->
                relation.estimate.run {
                    com.example.masterplan.model.SavedEstimate(
                        id = id,
                        name = name,
                        address = address,
                        date = java.util.Date(date),
                        totalAmount = totalAmount,
                        items = relation.items.sortedBy { it.order }.map { item ->
                            EstimateItem(
                                id = item.id,
                                name = item.name,
                                unit = item.unit,
                                quantity = item.quantity,
                                price = item.price,
                                order = item.order,
                                section = item.section
                            )
                        },
                        isFromTemplate = isFromTemplate,
                        templateId = templateId,
                        type = type,
                        category = category
                    )
                }
            }
        }
    }

    fun getDraftEstimate(): Flow<EstimateEntity?> {
        // Without a user this is a flow of a single null, the same value a user with no draft
        // would see.
        val userId = auth.currentUser?.uid ?: return kotlinx.coroutines.flow.flowOf(null)
        return estimateDao.getDraftEstimate(userId)
    }

    suspend fun saveEstimate(estimate: com.example.masterplan.model.SavedEstimate, isDraft: Boolean) {
        // With no signed-in user the call returns quietly and nothing is stored locally or
        // remotely.
        val userId = auth.currentUser?.uid ?: return
        val currentTime = System.currentTimeMillis()
        val estimateEntity = EstimateEntity(
            id = estimate.id.ifEmpty { java.util.UUID.randomUUID().toString() },
            userId = userId,
            name = estimate.name,
            address = estimate.address,
            date = estimate.date.time,
            totalAmount = estimate.totalAmount,
            type = estimate.type,
            category = estimate.category,
            isFromTemplate = estimate.isFromTemplate,
            templateId = estimate.templateId,
            status = if (isDraft) "DRAFT" else "SAVED",
            isSynced = false,
            updatedAt = currentTime,
            isDeleted = false
        )
        // An item whose order is 0 at any position but the first takes its index instead. For
        // example, orders [0, 0, 0] become [0, 1, 2], and [0, 5, 0] becomes [0, 5, 2].
        val itemEntities = estimate.items.mapIndexed { index, item ->
            com.example.masterplan.data.local.entity.EstimateItemEntity(
                id = item.id.ifEmpty { java.util.UUID.randomUUID().toString() },
                estimateId = estimateEntity.id,
                name = item.name,
                unit = item.unit,
                quantity = item.quantity,
                price = item.price,
                order = if (item.order == 0 && index > 0) index else item.order,
                section = item.section
            )
        }
        
        // The local write comes before the network call, so if the push fails the row stays
        // unsynced and syncWithServer can retry it.
        estimateDao.saveEstimateWithItems(estimateEntity, itemEntities)

        try {
            // Sync right away unless it is a draft
            if (!isDraft) {
                // No token is passed here, so syncSingleEstimate fetches one itself.
                syncSingleEstimate(estimateEntity, itemEntities)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The row is only marked at first. If there is no user or token, or the server call throws, it
     * stays marked, and step 1 of syncWithServer retries the delete.
     */
    suspend fun deleteEstimate(estimateId: String) {
        // Mark as deleted in local DB
        estimateDao.markAsDeleted(estimateId)
        
        // Try to delete on server immediately
        try {
            val user = auth.currentUser ?: return
            val token = user.getIdToken(false)?.await()?.token ?: return
            // The row is removed for good only after this call returns without throwing.
            apiService.deleteEstimate("Bearer $token", estimateId)
            // If successful, physical delete from local
            estimateDao.deleteEstimate(estimateId)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The token is fetched outside the try block, so an exception from await reaches the caller.
     * getIdToken(false) reuses the cached token unless it has expired.
     */
    suspend fun syncWithServer() {
        val userId = auth.currentUser?.uid ?: return
        val user = auth.currentUser ?: return
        val token = user.getIdToken(false)?.await()?.token ?: return
        
        try {
            // 1. Sync deleted items FIRST
            val deletedItems = estimateDao.getDeletedEstimates(userId)
            // Each delete is tried on its own. A failure leaves that row marked and the loop goes
            // on to the next one.
            for (item in deletedItems) {
                try {
                    apiService.deleteEstimate("Bearer $token", item.id)
                    estimateDao.deleteEstimate(item.id)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // 2. Sync items marked as not synced
            val unsync = estimateDao.getUnsyncedEstimates(userId)
            // Every unsynced row is pushed with the same token, and one failure does not stop the
            // rest.
            for (item in unsync) {
                try {
                    syncSingleEstimate(item.estimate, item.items, token)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // 3. Fetch from server
            val remoteEstimates = apiService.getEstimates("Bearer $token")
            // Local rows are indexed by id so each server estimate can be matched in constant
            // time.
            val localEstimates = estimateDao.getAllEstimates(userId).associateBy { it.id }

            for (dto in remoteEstimates) {
                val local = localEstimates[dto.id]
                // If server is newer or local doesn't exist
                if (local == null || dto.updatedAt > local.updatedAt) {
                    val entity = EstimateEntity(
                        id = dto.id,
                        userId = userId,
                        name = dto.name,
                        address = dto.address,
                        date = dto.date,
                        totalAmount = dto.totalAmount,
                        type = dto.type,
                        category = dto.category,
                        // The server keeps no template link, so the local row's stays.
                        isFromTemplate = local?.isFromTemplate ?: false,
                        templateId = local?.templateId,
                        status = "SAVED",
                        isSynced = true,
                        updatedAt = dto.updatedAt,
                        isDeleted = false
                    )
                    // Server item ids and orders are stored as they come, with none of the UUID or
                    // order fixes that saveEstimate applies.
                    val items = dto.items.map { itemDto ->
                        com.example.masterplan.data.local.entity.EstimateItemEntity(
                            id = itemDto.id,
                            estimateId = dto.id,
                            name = itemDto.name,
                            unit = itemDto.unit,
                            quantity = itemDto.quantity,
                            price = itemDto.price,
                            order = itemDto.order,
                            section = itemDto.section
                        )
                    }
                    // This is the same DAO call saveEstimate uses, so a pulled estimate is stored
                    // together with its items.
                    estimateDao.saveEstimateWithItems(entity, items)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private suspend fun syncSingleEstimate(entity: EstimateEntity, items: List<com.example.masterplan.data.local.entity.EstimateItemEntity>, existingToken: String? = null) {
        // A passed token is used first; otherwise one is fetched. With no user the push is skipped
        // and the row stays unsynced.
        val token = existingToken ?: auth.currentUser?.getIdToken(false)?.await()?.token ?: return
        val dto = mapEntityToDto(entity, items)
        apiService.saveEstimate("Bearer $token", dto)
        // The sync flag is set only if the server call above did not throw.
        estimateDao.updateSyncStatus(entity.id, true)
    }

    /**
     * status, isSynced, isDeleted, isFromTemplate and templateId are local-only and are not sent.
     * That is why the pull in syncWithServer copies the template link from the existing local row.
     */
    private fun mapEntityToDto(entity: EstimateEntity, items: List<com.example.masterplan.data.local.entity.EstimateItemEntity>): com.example.masterplan.data.remote.dto.EstimateDto {
        return com.example.masterplan.data.remote.dto.EstimateDto(
            id = entity.id,
            userId = entity.userId,
            name = entity.name,
            address = entity.address,
            date = entity.date,
            updatedAt = entity.updatedAt,
            totalAmount = entity.totalAmount,
            type = entity.type,
            category = entity.category,
            items = items.map { item ->
                com.example.masterplan.data.remote.dto.EstimateItemDto(
                    id = item.id,
                    name = item.name,
                    unit = item.unit,
                    quantity = item.quantity,
                    price = item.price,
                    section = item.section,
                    order = item.order
                )
            }
        )
    }

    suspend fun getItemsForEstimate(estimateId: String): List<EstimateItem> {
        // Only the first emission of the DAO flow is taken, giving a one-time snapshot. If the
        // flow completes without emitting, the result is an empty list. Items are not re-sorted
        // here.
        return estimateDao.getEstimateItems(estimateId).firstOrNull()?.map { item ->
            EstimateItem(
                id = item.id,
                name = item.name,
                unit = item.unit,
                quantity = item.quantity,
                price = item.price,
                order = item.order,
                section = item.section
            )
        } ?: emptyList()
    }

    fun getEstimateItemsFlow(estimateId: String): Flow<List<EstimateItem>> {
        // This is the live version of getItemsForEstimate: each DAO emission is mapped as it
        // arrives, with no sorting.
        return estimateDao.getEstimateItems(estimateId).map { entities ->
            entities.map { item ->
                EstimateItem(
                    id = item.id,
                    name = item.name,
                    unit = item.unit,
                    quantity = item.quantity,
                    price = item.price,
                    order = item.order,
                    section = item.section
                )
            }
        }
    }

    /**
     * A missing user or token skips the call without any error, and any failure from the request
     * is printed and ignored.
     */
    suspend fun sendUserMetadata(version: String) {
        try {
            val user = auth.currentUser ?: return
            val token = user.getIdToken(false)?.await()?.token ?: return
            val metadata = com.example.masterplan.data.remote.MetadataDto(appVersion = version)
            apiService.updateMetadata("Bearer $token", metadata)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
