// Stand-in for Play services' availability classes (com.google.android.gms.common), which no
// registry serves. There is no Play services app to repair, so no error dialog is shown.
package com.google.android.gms.common

import android.app.Activity

class GooglePlayServicesNotAvailableException(val errorCode: Int) : Exception()

class GooglePlayServicesRepairableException(val connectionStatusCode: Int) : Exception()

object GooglePlayServicesUtil {
    @JvmStatic
    fun showErrorDialogFragment(errorCode: Int, activity: Activity, requestCode: Int): Boolean = false
}
