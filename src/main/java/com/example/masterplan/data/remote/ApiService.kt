/*
 * Retrofit interface of suspend calls to the backend; the calls that read, save or delete
 * estimates or post metadata send the caller's token as the Authorization header, while templates,
 * units and categories are fetched without it.
 */
package com.example.masterplan.data.remote

import com.example.masterplan.data.remote.dto.EstimateDto
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

// Эндпоинты API
interface ApiService {
    
    @GET("/api/estimates")
    suspend fun getEstimates(
        @Header("Authorization") token: String
    ): List<EstimateDto>

    @POST("/api/estimates")
    suspend fun saveEstimate(
        @Header("Authorization") token: String,
        @Body estimate: EstimateDto
    )

    @GET("/api/templates")
    suspend fun getTemplates(): List<TemplateDto>

    @POST("/api/update-metadata")
    suspend fun updateMetadata(
        @Header("Authorization") token: String,
        @Body data: MetadataDto
    )

    /**
     * Deletion is a POST with the id substituted into the path.
     */
    @POST("/api/estimates/{id}/delete")
    suspend fun deleteEstimate(
        @Header("Authorization") token: String,
        @Path("id") id: String
    )

    @GET("/api/units")
    suspend fun getUnits(): List<UnitDto>

    @GET("/api/categories")
    suspend fun getCategories(): CategoriesResponse
}
