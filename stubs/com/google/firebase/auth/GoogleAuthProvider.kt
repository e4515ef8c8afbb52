// Stand-in for Firebase Auth's Google provider (a sign-in service): wraps a Google ID token into
// the credential that FirebaseAuth.signInWithCredential takes.
package com.google.firebase.auth

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken)
}

class AuthCredential internal constructor(internal val idToken: String?)
