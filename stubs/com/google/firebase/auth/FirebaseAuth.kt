// Stand-in for Firebase Auth (a sign-in service): signs in the user named by a Google ID token
// ("google-id-token:<email>"), keeps the current user in memory and calls the auth-state
// listeners on the main thread at registration and on every sign-in and sign-out.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAuth internal constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
        callListener(listener)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners.remove(listener)
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val token = credential.idToken
        if (token == null || !token.startsWith(GOOGLE_TOKEN_PREFIX)) {
            return Tasks.forException(IllegalArgumentException("Invalid Google ID token"))
        }
        val email = token.removePrefix(GOOGLE_TOKEN_PREFIX)
        setUser(FirebaseUser(UUID.nameUUIDFromBytes(email.toByteArray()).toString(), email))
        return Tasks.forResult(AuthResult())
    }

    fun signOut() = setUser(null)

    private fun setUser(user: FirebaseUser?) {
        currentUser = user
        listeners.forEach { callListener(it) }
    }

    private fun callListener(listener: AuthStateListener) {
        Handler(Looper.getMainLooper()).post { listener.onAuthStateChanged(this) }
    }

    private companion object {
        const val GOOGLE_TOKEN_PREFIX = "google-id-token:"
    }
}

class AuthResult internal constructor()
