/*
 * Model of one estimate line; defaults on every field allow no-argument construction, and unknown
 * Firestore fields are ignored.
 */
package com.example.masterplan.model

import com.google.firebase.firestore.IgnoreExtraProperties

@IgnoreExtraProperties
data class EstimateItem(
    val id: String = "",
    val name: String = "",
    val unit: String = "",
    val quantity: Double = 0.0,
    val price: Double = 0.0,
    val order: Int = 0,
    val section: String = "Основное"
) {
    /**
     * Recomputed on each read, for example quantity 2.5 times price 400.0 gives 1000.0.
     */
    val total: Double
        get() = quantity * price
}
