// Stand-in for the phone's rear camera (android.hardware.Camera). Robolectric's ShadowCamera knows
// no camera until one is described, and keeps no reference to the Camera the app opened: install()
// describes one rear camera, and opened() returns the camera the app opened last, so a test can
// hand it preview frames with shadowOf(camera).invokePreviewCallback(nv21). Register it with
// @Config(shadows = {RearCamera.class, ...}).
package host;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class RearCamera extends ShadowCamera {
    private static Camera opened;

    /** One camera, facing back, with the usual 90° sensor orientation of a phone. */
    public static void install() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    public static Camera opened() { return opened; }

    @Implementation protected static Camera open(int id) {
        opened = ShadowCamera.open(id);
        return opened;
    }

    @Resetter public static void reset() {
        opened = null;
        ShadowCamera.clearCameraInfo();
    }
}
