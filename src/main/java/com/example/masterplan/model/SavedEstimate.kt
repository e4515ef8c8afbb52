/*
 * Models one saved estimate stored in Firestore, with its line items, total and optional template
 * link; every field has a default so Firestore can build it without arguments.
 */
package com.example.masterplan.model

import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import java.util.Date

@IgnoreExtraProperties
data class SavedEstimate(
    @DocumentId
    val id: String = "",
    val name: String = "",
    val address: String = "",
    val date: Date = Date(),
    val totalAmount: Double = 0.0,
    val items: List<EstimateItem> = emptyList(),
    val isFromTemplate: Boolean = false,
    val templateId: String? = null,
    val type: String = "general",
    val category: String = ""
)
