// Stand-in for Google sign-in's Auth entry point (com.google.android.gms.auth.api), which no
// registry serves: the sign-in result carries the account of GoogleSignIn, if a test gave one.
package com.google.android.gms.auth.api

import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.gms.auth.api.signin.Status

object Auth {
    object GoogleSignInApi {
        /**
         * Ignores the intent, which the real API reads the result from.
         */
        fun getSignInResultFromIntent(data: Intent): GoogleSignInResult =
            GoogleSignIn.signedInAccount.let { GoogleSignInResult(it, Status(if (it == null) "No account" else null)) }
    }
}
