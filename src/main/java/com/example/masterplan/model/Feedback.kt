/*
 * User feedback record whose timestamp is left null so that Firestore fills in the server time on
 * write.
 */
package com.example.masterplan.model

import com.google.firebase.firestore.ServerTimestamp
import java.util.Date

data class Feedback(
    val id: String = "",
    val userId: String = "",
    val userEmail: String = "",
    val message: String = "",
    val version: String = "",
    @ServerTimestamp val timestamp: Date? = null
)
