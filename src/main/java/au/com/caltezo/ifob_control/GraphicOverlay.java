/*
 * Holds the graphics to draw in a set guarded by lock, so add, remove and setFrameSize can be
 * called from any thread while onDraw runs. Each change posts an invalidate, so the view redraws
 * after it. Graphics scale frame coordinates by the ratio of this view's size to the frame size
 * that setFrameSize stores.
 */
package au.com.caltezo.ifob_control;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * A view over the camera preview that draws a set of graphics. Each graphic maps the coordinates of
 * the camera frame to this view's coordinates with translateX and translateY.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
    private final Object lock = new Object();
    /**
     * A HashSet, so a graphic added twice is drawn once and the drawing order is not fixed.
     */
    private final Set<T> graphics = new HashSet<>();
    // the size of the camera frame, set by CameraSourcePreview once the camera has started
    private int frameWidth;
    /**
     * Both stay 0 until setFrameSize runs; until then translateX and translateY return coordinates
     * unscaled.
     */
    private int frameHeight;

    /**
     * Something drawn on the overlay, in the coordinates of the camera frame.
     */
    public abstract static class Graphic {
        private final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        /** A frame x coordinate in view coordinates. */
        public float translateX(float x) {
            // With frame width 720 and view width 1080, x 100 maps to 150.
            return overlay.frameWidth == 0 ? x : x * overlay.getWidth() / overlay.frameWidth;
        }

        /** A frame y coordinate in view coordinates. */
        public float translateY(float y) {
            // With frame height 1280 and view height 1920, y 640 maps to 960.
            return overlay.frameHeight == 0 ? y : y * overlay.getHeight() / overlay.frameHeight;
        }

        public void postInvalidate() {
            // Lets a graphic ask for a redraw from any thread after changing its own data.
            overlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setFrameSize(int width, int height) {
        synchronized (lock) {
            frameWidth = width;
            frameHeight = height;
        }
        // Called outside the lock. postInvalidate only schedules onDraw, which takes the lock
        // itself.
        postInvalidate();
    }

    public void add(T graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    public void remove(T graphic) {
        synchronized (lock) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            // Drawing under the lock keeps add and remove from changing the set mid-iteration,
            // which would throw ConcurrentModificationException.
            for (T graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
