// Stand-in for a part of the host that Robolectric lacks: PackageManager.getPackageInfo with a
// VersionedPackage (Android 13 and later), which Main.onAttachedToWindow calls. As on a device, it
// answers the package's info when the version code matches and NameNotFoundException otherwise.
// Registered in src/test/resources/robolectric.properties.
package standin

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.VersionedPackage
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class VersionedPackageManager : ShadowApplicationPackageManager() {
    @Implementation(minSdk = 33)
    protected fun getPackageInfo(versionedPackage: VersionedPackage, flags: PackageManager.PackageInfoFlags): PackageInfo =
        getPackageInfo(versionedPackage.packageName, flags as Any).takeIf {
            it.longVersionCode == versionedPackage.longVersionCode
        } ?: throw PackageManager.NameNotFoundException(versionedPackage.toString())
}
