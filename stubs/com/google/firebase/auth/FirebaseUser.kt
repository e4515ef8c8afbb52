// Stand-in for the Firebase Auth user (a sign-in service): uid, email and an ID token
// "firebase-id-token:<uid>" that the stub server accepts as this user.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser internal constructor(val uid: String, val email: String?) {
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> =
        Tasks.forResult(GetTokenResult("firebase-id-token:$uid"))
}

class GetTokenResult internal constructor(val token: String?)
