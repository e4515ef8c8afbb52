package com.example.masterplan.data.remote

// Метаданные пользователя (для /api/update-metadata)
data class MetadataDto(
    val appVersion: String
)
