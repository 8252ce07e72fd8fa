/*
 * Shows the rear camera's live preview to fill this frame and hands throttled, centre-cropped
 * greyscale frames to a background barcode decoder, reporting results to a listener on the UI
 * thread. The host calls resume and pause with its lifecycle and close once at the end. The camera
 * opens only when the host wants it and the surface exists, whichever comes second, and is
 * released when either goes away. fitPreview and onPreviewFrame share one scale-to-cover rule, so
 * the decoded crop matches what the user sees.
 */
package tn.matjri.phone;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.zxing.Result;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class ShipmentCameraView extends FrameLayout implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * canDecode is checked on each frame and again before a result is delivered; cameraError is
     * called when opening the camera fails.
     */
    interface Listener {
        void decoded(String code, String format);
        void cameraError();
        boolean canDecode();
    }

    private final Activity activity;
    private final Listener listener;
    private final SurfaceView surface;
    /**
     * A single worker thread, together with the decoding flag, keeps at most one frame being
     * decoded at a time.
     */
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();
    private final ShipmentBarcodeDecoder barcode = new ShipmentBarcodeDecoder();
    private Camera camera;
    /**
     * closed is set once by close and is never cleared; it stops later reopening and result
     * delivery.
     */
    private volatile boolean closed;
    private volatile boolean decoding;
    /**
     * wanted follows resume and pause; it is only touched on the calling thread, while closed and
     * decoding are volatile because the worker thread reads or writes them.
     */
    private boolean wanted;
    /**
     * Clockwise degrees the preview is turned for display; 90 is used until the first open
     * computes the real value.
     */
    private int rotation = 90;
    /**
     * elapsedRealtime of the last frame that started a decode, used for the 350 ms throttle.
     */
    private long lastFrame;

    ShipmentCameraView(Activity activity, Listener listener) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
        // The surface is usually sized larger than this frame to cover it, so clipping hides the
        // overflow.
        setClipChildren(true);
        surface = new SurfaceView(activity);
        addView(surface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        surface.getHolder().addCallback(this);
    }

    void resume() { wanted = true; open(); }
    void pause() { wanted = false; release(); }
    /**
     * closed is set before pausing so nothing can reopen the camera, then the worker is
     * interrupted and stopped.
     */
    void close() { closed = true; pause(); decoder.shutdownNow(); }

    /**
     * Returns false when there is no open camera, the flash mode is not listed as supported, or
     * the driver throws.
     */
    boolean torch(boolean enabled) {
        Camera.Parameters parameters;
        if (camera == null) return false;
        try {
            parameters = camera.getParameters();
            List<String> modes = parameters.getSupportedFlashModes();
            String mode = enabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
            if (modes == null || !modes.contains(mode)) return false;
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
            return true;
        } catch (RuntimeException ignored) { return false; }
    }

    @Override public void surfaceCreated(SurfaceHolder holder) { open(); }
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { fitPreview(); }
    @Override public void surfaceDestroyed(SurfaceHolder holder) { release(); }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) { super.onSizeChanged(w, h, ow, oh); fitPreview(); }

    private void open() {
        // Open needs all four conditions, so both resume and surfaceCreated call this and
        // whichever runs last does the work.
        if (closed || !wanted || camera != null || !surface.getHolder().getSurface().isValid()) return;
        // Any failure, including no rear camera, releases whatever was opened and reports
        // cameraError.
        try {
            int index = -1;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) { index = i; break; }
            }
            if (index < 0) throw new IllegalStateException("No rear camera");
            camera = Camera.open(index);
            Camera.getCameraInfo(index, info);
            int screen = 0;
            int displayRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            if (displayRotation == Surface.ROTATION_90) screen = 90;
            else if (displayRotation == Surface.ROTATION_180) screen = 180;
            else if (displayRotation == Surface.ROTATION_270) screen = 270;
            // Example: a sensor mounted at 90 with the screen at ROTATION_0 gives 90; with the
            // screen at ROTATION_90 it gives 0.
            int display = (info.orientation - screen + 360) % 360;
            rotation = display;
            camera.setDisplayOrientation(display);
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewFormat(ImageFormat.NV21);
            Camera.Size best = null;
            // Picks the largest-area preview size within 1280x960; if none fits, the camera's
            // default size is kept.
            for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                if (size.width <= 1280 && size.height <= 960 && (best == null || size.width * size.height > best.width * best.height)) best = size;
            }
            if (best != null) parameters.setPreviewSize(best.width, best.height);
            List<String> focus = parameters.getSupportedFocusModes();
            if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
            camera.setPreviewDisplay(surface.getHolder());
            // Frames go to onPreviewFrame; the holder must be set before startPreview.
            camera.setPreviewCallback(this);
            camera.startPreview();
            fitPreview();
        } catch (Exception ignored) { release(); listener.cameraError(); }
    }

    /**
     * Scales the surface to cover this frame at the preview's aspect ratio, swapping width and
     * height when the preview is turned a quarter turn.
     */
    private void fitPreview() {
        if (camera == null || getWidth() == 0 || getHeight() == 0) return;
        try {
            Camera.Size size = camera.getParameters().getPreviewSize();
            boolean swap = rotation == 90 || rotation == 270;
            int w = swap ? size.height : size.width;
            int h = swap ? size.width : size.height;
            // Example: 1280x960 preview at 90 degrees becomes 960x1280; in a 1080x1920 view, scale
            // is max(1.125, 1.5) = 1.5, so the surface is 1440x1920 and centred.
            float scale = Math.max(getWidth() / (float) w, getHeight() / (float) h);
            LayoutParams params = new LayoutParams(Math.round(w * scale), Math.round(h * scale), Gravity.CENTER);
            // Layout params are replaced only when the size changes, so no relayout is requested
            // on every call.
            if (surface.getLayoutParams().width != params.width || surface.getLayoutParams().height != params.height) surface.setLayoutParams(params);
        } catch (RuntimeException ignored) {}
    }

    /**
     * The field is cleared first so open can run again and a repeated call returns at once.
     */
    private void release() {
        Camera old = camera;
        if (old == null) return;
        camera = null;
        // The callback is removed before stopping so no more frames arrive; release still runs if
        // stopping throws.
        try { old.setPreviewCallback(null); old.stopPreview(); } catch (RuntimeException ignored) {}
        old.release();
    }

    @Override public void onPreviewFrame(byte[] data, Camera current) {
        long now = SystemClock.elapsedRealtime();
        // Drops frames while closed, while a decode is running, when the listener refuses, or
        // within 350 ms of the last accepted frame.
        if (closed || decoding || !listener.canDecode() || now - lastFrame < 350) return;
        lastFrame = now;
        decoding = true;
        try {
            Camera.Size size = current.getParameters().getPreviewSize();
            boolean swap = rotation == 90 || rotation == 270;
            int fullW = size.width;
            int fullH = size.height;
            float imageW = swap ? fullH : fullW;
            float imageH = swap ? fullW : fullH;
            float viewW = Math.max(1, getWidth());
            float viewH = Math.max(1, getHeight());
            // Same cover scale as fitPreview. Example: 1280x960 at 90 degrees in a 1080x1920 view
            // gives scale 1.5, so cropW = min(1280, round(1920/1.5)) = 1280 and cropH = min(960,
            // round(1080/1.5)) = 720.
            float scale = Math.max(viewW / imageW, viewH / imageH);
            // Keep only the centred part of the luminance plane that is visible in the view.
            int cropW = Math.max(1, Math.min(fullW, Math.round((swap ? viewH : viewW) / scale)));
            int cropH = Math.max(1, Math.min(fullH, Math.round((swap ? viewW : viewH) / scale)));
            // Centring offsets; for the 1280x720 crop above, left is 0 and top is 120.
            int left = (fullW - cropW) / 2;
            int top = (fullH - cropH) / 2;
            byte[] cropped = new byte[cropW * cropH];
            for (int row = 0; row < cropH; row++) {
                // NV21 keeps the luminance plane first, one byte per pixel at row * fullW +
                // column, so rows are copied from there only.
                System.arraycopy(data, (top + row) * fullW + left, cropped, row * cropW, cropW);
            }
            // The copy above lets decoding run off this thread after the camera reuses its frame
            // buffer.
            decoder.execute(() -> {
                try {
                    Result result = barcode.decode(cropped, cropW, cropH);
                    activity.runOnUiThread(() -> {
                        // State is checked again because the view may have been paused, closed or
                        // refused decoding while the worker ran.
                        if (!closed && wanted && listener.canDecode()) {
                            listener.decoded(result.getText(), result.getBarcodeFormat().name());
                        }
                    });
                } catch (Exception ignored) {
                } finally {
                    // Cleared on success or failure so the next frame past the throttle can start
                    // a decode.
                    decoding = false;
                }
            });
        } catch (RuntimeException ignored) { decoding = false; }
    }
}
