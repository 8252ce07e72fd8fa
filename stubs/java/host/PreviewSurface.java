// Stand-in for the display surface behind a SurfaceView (the device's camera preview target).
// Robolectric's SurfaceView holder has no Surface, so a camera preview would never start: this
// shadow's holder hands out a valid Surface and tells its callbacks the surface was created when
// the view is attached to a window, as the system compositor would. Tests register it with
// @Config(shadows = {PreviewSurface.class, ...}).
package host;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class PreviewSurface extends ShadowSurfaceView {
    private final Holder holder = new Holder();

    @Implementation @Override protected SurfaceHolder getHolder() { return holder; }

    @Override public FakeSurfaceHolder getFakeSurfaceHolder() { return holder; }

    @Implementation @Override protected void onAttachedToWindow() {
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
    }

    public static class Holder extends FakeSurfaceHolder {
        private Surface surface;

        @Override public Surface getSurface() {
            if (surface == null) surface = new Surface(new SurfaceTexture(0));
            return surface;
        }
    }
}
