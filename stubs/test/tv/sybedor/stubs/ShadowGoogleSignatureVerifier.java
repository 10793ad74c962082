// Stand-in for the device's check that Google Play services is signed by Google (play-services-basement's
// GoogleSignatureVerifier), which a package installed in Robolectric can't pass: an installed package counts as signed.
package tv.sybedor.stubs;

import android.content.pm.PackageInfo;

import com.google.android.gms.common.GoogleSignatureVerifier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GoogleSignatureVerifier.class, isInAndroidSdk = false)
public class ShadowGoogleSignatureVerifier {
    @Implementation
    protected static boolean zza(PackageInfo packageInfo, boolean allowTestKeys) {
        return packageInfo != null;
    }

    @Implementation
    protected boolean isGooglePublicSignedPackage(PackageInfo packageInfo) {
        return packageInfo != null;
    }
}
