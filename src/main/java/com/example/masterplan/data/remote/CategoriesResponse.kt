package com.example.masterplan.data.remote

// Ответ с категориями (обёртка над списком)
data class CategoriesResponse(
    val list: List<CategoryDto>
)
