// Stand-in for Play services' ProviderInstaller, which no registry serves: Play services are
// never available here, so installing a security provider always fails.
package com.google.android.gms.security

import android.content.Context
import com.google.android.gms.common.GooglePlayServicesNotAvailableException

object ProviderInstaller {
    @JvmStatic
    fun installIfNeeded(context: Context) {
        throw GooglePlayServicesNotAvailableException(1)
    }
}
