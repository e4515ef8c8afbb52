/*
 * Holds a user's profile, display settings and subscription dates, and derives current access from
 * those dates.
 */
package com.example.masterplan.model

import com.google.firebase.firestore.ServerTimestamp
import java.util.Date

/**
 * Firestore fills a null registrationDate with server time on write.
 */
data class UserProfile(
    val id: String = "",
    val email: String = "",
    val role: String = "USER",
    val logoBase64: String? = null,
    val logoPreference: String = "DEFAULT",
    val tableColor: String = "#5B9BD5",
    val activeProjectId: String = "",
    val syncIntervalMinutes: Int = 0,

    // --- Subscription Fields ---
    @ServerTimestamp
    val registrationDate: Date? = null,
    val trialEndDate: Date? = null,
    val subscriptionEndDate: Date? = null,
    val isTrialUsed: Boolean = false
) {
    // True while the trial or the subscription has not yet ended
    val hasAccess: Boolean get() {
        val now = Date()
        // A null end date counts as false, and after() is strict, so an end date equal to now
        // already denies access.
        val inTrial = trialEndDate?.after(now) ?: false
        val isSubscribed = subscriptionEndDate?.after(now) ?: false
        return inTrial || isSubscribed
    }
}
