// Stand-in for Google sign-in (com.google.android.gms.auth.api.signin), which no registry serves.
// There is no account unless a test gives one through signedInAccount; sign-in without one fails.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Context
import android.content.Intent

class GoogleSignInAccount(val email: String, val grantedScopes: Set<String>)

class GoogleSignInOptions private constructor(val scopeArray: Array<String>) {
    class Builder(private val options: GoogleSignInOptions) {
        fun build() = GoogleSignInOptions(options.scopeArray.copyOf())
    }

    companion object {
        @JvmField
        val DEFAULT_GAMES_SIGN_IN = GoogleSignInOptions(arrayOf("https://www.googleapis.com/auth/games_lite"))
    }
}

class GoogleSignInClient internal constructor(val options: GoogleSignInOptions) {
    /**
     * Names no activity, unlike the real client's sign-in Intent.
     */
    val signInIntent: Intent
        get() = Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
}

class Status(val statusMessage: String?)

class GoogleSignInResult(val signInAccount: GoogleSignInAccount?, val status: Status) {
    val isSuccess: Boolean get() = signInAccount != null
}

object GoogleSignIn {
    /** The account of the device; only a test's own call sets it. */
    @JvmStatic
    var signedInAccount: GoogleSignInAccount? = null

    @JvmStatic
    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? = signedInAccount

    @JvmStatic
    fun hasPermissions(account: GoogleSignInAccount?, vararg scopes: String): Boolean =
        account != null && account.grantedScopes.containsAll(scopes.toList())

    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient(options)
}
