package com.example.masterplan.data.remote

// Модель категории (для ответа API /api/categories)
data class CategoryDto(
    val id: String,
    val name: String,
    val orderIndex: Int = 0
)
