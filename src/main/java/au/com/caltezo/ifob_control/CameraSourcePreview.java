/*
 * Starts a CameraSource on a child SurfaceView, but only once both the camera source and the
 * surface exist, whichever comes second. start stores the source and overlay, and the surface
 * callback flips surfaceAvailable. Both paths then call startIfReady, so it does not matter
 * whether start or surface creation happens first. After a successful start, the preview size goes
 * to the overlay through setFrameSize, with its sides swapped in portrait.
 */
package au.com.caltezo.ifob_control;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;

import java.io.IOException;

/**
 * Shows the camera preview of a CameraSource on a surface that fills this view, and tells the
 * overlay the size of the camera frame so that its graphics follow the preview.
 */
public class CameraSourcePreview extends ViewGroup {
    private static final String TAG = "CameraSourcePreview";

    /**
     * The only child view. onLayout stretches it over this view's whole area, and its holder is
     * what the camera draws into.
     */
    private final SurfaceView surfaceView;
    private CameraSource cameraSource;
    private GraphicOverlay overlay;
    private boolean surfaceAvailable;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Set before calling startIfReady, so the check there passes when start was called
                // first.
                surfaceAvailable = true;
                startIfReady();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // A later start now waits for the next surfaceCreated instead of drawing into a
                // surface that is gone.
                surfaceAvailable = false;
            }
        });
        addView(surfaceView);
    }

    /**
     * Starts the preview once the surface exists.
     */
    public void start(CameraSource cameraSource, GraphicOverlay overlay) {
        // Stored even when the surface is not ready, so that surfaceCreated can start the camera
        // with it later.
        this.cameraSource = cameraSource;
        this.overlay = overlay;
        startIfReady();
    }

    private void startIfReady() {
        // Whichever of start or surfaceCreated comes first returns here; the second call gets
        // through.
        if (cameraSource == null || !surfaceAvailable) {
            return;
        }
        try {
            cameraSource.start(surfaceView.getHolder());
        } catch (IOException | SecurityException e) {
            // The preview stays blank and the overlay keeps its old frame size; nothing here
            // retries.
            Log.e(TAG, "Could not start the camera", e);
            return;
        }
        // Read only after a successful start; the check below still allows for a null size.
        Size size = cameraSource.getPreviewSize();
        if (size != null && overlay != null) {
            // the camera frame is landscape; in portrait its sides swap
            boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            // For a 1280x720 preview in portrait, the overlay gets width 720 and height 1280; in
            // landscape it gets 1280 and 720.
            overlay.setFrameSize(portrait ? size.getHeight() : size.getWidth(), portrait ? size.getWidth() : size.getHeight());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Child bounds are relative to this view, so the surface runs from 0,0 to this view's
        // width and height.
        surfaceView.layout(0, 0, right - left, bottom - top);
    }
}
