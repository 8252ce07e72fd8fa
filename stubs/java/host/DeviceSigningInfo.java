// Stand-in for the device's real android.content.pm.SigningInfo: Robolectric's own SigningInfo
// shadow replaces the class's behaviour with a settable fake, so the signers the framework reads
// from an APK would be lost. This empty shadow takes its place and lets the framework class run.
// Register with DeviceMappedApk on the tests that check an APK's signer.
package host;

import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implements;

@Implements(value = SigningInfo.class, isInAndroidSdk = false)
public class DeviceSigningInfo {
}
