/*
 * Unit as returned by getUnits; order defaults to 0.
 */
package com.example.masterplan.data.remote

data class UnitDto(
    val id: Int,
    val name: String,
    val order: Int = 0
)
