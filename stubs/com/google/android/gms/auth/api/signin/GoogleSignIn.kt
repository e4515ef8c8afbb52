// Stand-in for Google Sign-In (a sign-in service): the sign-in intent is the phone's account
// chooser; its result names the account in the extra AccountManager.KEY_ACCOUNT_NAME, and a
// result without it is a cancelled sign-in (ApiException). The account's ID token is
// "google-id-token:<email>".
package com.google.android.gms.auth.api.signin

import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GoogleSignIn {
    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient()

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
            ?: return Tasks.forException(ApiException(Status(CommonStatusCodes.CANCELED)))
        return Tasks.forResult(GoogleSignInAccount(email, "google-id-token:$email"))
    }
}

class GoogleSignInClient internal constructor() {
    val signInIntent: Intent
        get() = AccountManager.newChooseAccountIntent(null, null, arrayOf("com.google"), null, null, null, null)

    fun signOut(): Task<Void> = Tasks.forResult(null)
}

class GoogleSignInAccount internal constructor(val email: String?, val idToken: String?)

class GoogleSignInOptions private constructor() {
    class Builder(options: GoogleSignInOptions) {
        fun requestIdToken(serverClientId: String) = this
        fun requestEmail() = this
        fun build() = GoogleSignInOptions()
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions()
    }
}
