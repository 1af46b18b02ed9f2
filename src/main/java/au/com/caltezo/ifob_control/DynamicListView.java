/*
 * Keeps drag state in three fields: draggedPosition follows the lifted entry through siteList,
 * hoverCell holds its drawn picture, and lastY is the finger height from the latest touch. A long
 * press fills them in startDrag. Each ACTION_MOVE then calls moveHoverCell to slide the picture
 * and swap list entries. ACTION_UP or ACTION_CANCEL calls drop, which saves the order and clears
 * the state. A non-null hoverCell is the sign that a drag is under way.
 */
package au.com.caltezo.ifob_control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import app.sitedata.SyncEntry;

/**
 * The list of sites on the home screen. In edit mode a long press lifts a site row, a drag moves
 * it over the other site rows, and the drop stores the new order as each site's list position.
 * The null marker rows (description, set up, installer info, help) never move.
 */
public class DynamicListView extends ListView {
    /**
     * The adapter's own list, so moving an entry here moves its row.
     */
    private ArrayList<SyncEntry> siteList;
    /**
     * Off by default, so startDrag refuses every long press until setInEditMode(true).
     */
    private boolean inEditMode;
    private int draggedPosition = INVALID_POSITION;
    /**
     * Picture of the lifted row, drawn under the finger while the row itself is hidden.
     */
    private BitmapDrawable hoverCell;
    /**
     * Distance from the lifted row's top to the touch point, kept so the picture does not jump to
     * put its top under the finger. A touch at y 130 on a row whose top is 100 gives 30.
     */
    private int hoverOffset;
    /**
     * Also set from ACTION_DOWN in onInterceptTouchEvent, so startDrag sees where the press began
     * even when a child row took the touch.
     */
    private int lastY;

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(this::startDrag);
    }

    public void setSiteList(ArrayList<SyncEntry> siteList) {
        // Until this is set, startDrag returns false and no row can be lifted.
        this.siteList = siteList;
    }

    public void setInEditMode(boolean inEditMode) {
        this.inEditMode = inEditMode;
    }

    private boolean startDrag(AdapterView<?> parent, View view, int position, long id) {
        // Returning false leaves the long press to the list's normal handling. Positions at or
        // past siteList.size() and null marker entries are refused here, which is what keeps
        // markers from being lifted.
        if (!inEditMode || siteList == null || position >= siteList.size() || siteList.get(position) == null) {
            return false;
        }
        draggedPosition = position;
        hoverOffset = lastY - view.getTop();
        // Math.max keeps the bitmap at least 1x1 for a view not yet measured, since createBitmap
        // throws for a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        hoverCell = new BitmapDrawable(getResources(), bitmap);
        // Bounds start exactly over the row, in this list's coordinates.
        hoverCell.setBounds(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        // The adapter keeps the lifted site's row hidden, wherever it is rebound.
        ((SiteListAdapter) getAdapter()).setSelectedSiteId(siteList.get(position).getId().intValue());
        // Hidden at once, before the adapter next rebinds rows.
        view.setVisibility(INVISIBLE);
        return true;
    }

    private void moveHoverCell() {
        // Keeps the grab offset: lastY 250 with an offset of 30 draws the picture from 220.
        int top = lastY - hoverOffset;
        // Only the vertical position changes; left, right and height are kept.
        hoverCell.setBounds(hoverCell.getBounds().left, top, hoverCell.getBounds().right, top + hoverCell.getBounds().height());
        // The lifted site takes the place of the site row under the finger.
        int target = pointToPosition(getWidth() / 2, lastY);
        // Only non-null entries inside siteList are swap targets, so the marker rows hold their
        // places while sites pass over them.
        if (target != INVALID_POSITION && target != draggedPosition && target < siteList.size()
                && siteList.get(target) != null) {
            // Removing and then inserting moves the entry by any number of steps. Dragging from 2
            // to 4 over [a, b, c, d, e] gives [a, b, d, e, c].
            siteList.add(target, siteList.remove(draggedPosition));
            // Following the entry keeps the next move's remove acting on the lifted site.
            draggedPosition = target;
            ((SiteListAdapter) getAdapter()).notifyDataSetChanged();
        }
        // Redraws so that dispatchDraw paints the picture at its new bounds.
        invalidate();
    }

    private void drop() {
        // Clearing hoverCell ends the drag: dispatchDraw stops painting the picture, and
        // ACTION_MOVE falls through to the list's own scrolling.
        hoverCell = null;
        draggedPosition = INVALID_POSITION;
        ((SiteListAdapter) getAdapter()).setSelectedSiteId(0);
        // Store the order as the sites' list positions, from 0 as SiteRepository.renumberSites does.
        int index = 0;
        // Markers are skipped and not counted, so sites get positions without gaps. With [null, A,
        // null, B], A gets 0 and B gets 1.
        for (SyncEntry site : siteList) {
            if (site != null) {
                site.setPanelIndex(index++);
                // Every site is saved on each drop, whether it moved or not.
                SiteRepository.Companion.saveSite(getContext().getApplicationContext(), site);
            }
        }
        ((SiteListAdapter) getAdapter()).notifyDataSetChanged();
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastY = (int) event.getY();
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = (int) event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                lastY = (int) event.getY();
                if (hoverCell != null) {
                    // Returning true consumes the move, so the list does not scroll under the
                    // drag.
                    moveHoverCell();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (hoverCell != null) {
                    // A cancel saves the order too, since the entries were already moved while
                    // dragging.
                    drop();
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The picture is drawn after the children, so it floats over them.
        super.dispatchDraw(canvas);
        if (hoverCell != null) {
            hoverCell.draw(canvas);
        }
    }
}
