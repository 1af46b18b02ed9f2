/*
 * Imitates the swipe library's SwipeLayout for a single bottom view on the left edge, which a
 * horizontal swipe of the last child uncovers; it offers no swipe listeners and sends no open or
 * close events.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Stand-in for com.daimajia.swipe.SwipeLayout (com.daimajia.swipe:library is not served): only the
 * members the app calls. The last child is the surface; a bottom view added with addDrag lies
 * under the surface at that edge, and a horizontal swipe of the surface reveals it. A swipe past
 * half the bottom view's width leaves it open, a shorter one closes it again.
 */
public class SwipeLayout extends FrameLayout {

    /**
     * Only Left exists here; the library's DragEdge also has Top, Right and Bottom.
     */
    public enum DragEdge {
        Left
    }

    private final int touchSlop;
    private View bottomView;
    private boolean swipeEnabled = true;
    private boolean dragging;
    private float downX;
    private float downY;
    private float startOffset;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Sets the view that a swipe reveals at the given edge. */
    public void addDrag(DragEdge dragEdge, View child) {
        // This stub ignores the edge argument, and a second call replaces the first view, unlike
        // the library, which keeps one bottom view per edge.
        bottomView = child;
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    private View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!swipeEnabled || bottomView == null || getSurfaceView() == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                startOffset = getSurfaceView().getTranslationX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swipeEnabled || bottomView == null || getSurfaceView() == null) {
            return super.onTouchEvent(event);
        }
        View surface = getSurfaceView();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                startOffset = surface.getTranslationX();
                return true;
            case MotionEvent.ACTION_MOVE:
                // The surface moves towards the right and uncovers the bottom view on the left.
                float offset = Math.max(0, Math.min(bottomView.getWidth(), startOffset + event.getX() - downX));
                surface.setTranslationX(offset);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                surface.setTranslationX(surface.getTranslationX() > bottomView.getWidth() / 2f ? bottomView.getWidth() : 0);
                dragging = false;
                return true;
            default:
                return true;
        }
    }
}
