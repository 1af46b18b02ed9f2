/*
 * Wraps one of a connected site's list screens for the tests. The constructor opens the screen
 * from the drawer and waits until its ListView is shown. column() and row() rebuild rows from the
 * adapter by position, while shown() finds the live child view. The name column given as nameId is
 * how rows are found by name, so row(), text() and shown() all depend on it. await(), settle() and
 * yes() wrap the waiting, draining and dialog steps that the screen's asynchronous panel calls
 * need.
 */
package au.com.caltezo.ifob_control;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

import au.com.caltezo.ifobcontrol.R;

import org.robolectric.shadows.ShadowAlertDialog;

import static au.com.caltezo.ifob_control.Home.idle;

/**
 * A site screen with a list (zones, outputs, doors), opened from the drawer of a connected site.
 * Rows are read through the screen's own adapter, so rows scrolled out of view are read as well.
 */
class ListScreen {

    /**
     * Drawer item numbers, passed to the constructor as item and handed on unchanged to
     * SiteSession.openDrawerItem.
     */
    static final int ZONES = 1, OUTPUTS = 2, DOORS = 3;

    final SiteSession session;
    final ListView list;
    private final int nameId;

    /** Taps drawer item and waits until the screen shows the list it loaded from the panel. */
    ListScreen(SiteSession session, int item, int listId, int nameId) {
        this.session = session;
        this.nameId = nameId;
        session.openDrawerItem(item);
        // The view must be present in the layout and also VISIBLE before it is kept in list.
        await(() -> session.home.findViewById(listId) != null
                && session.home.findViewById(listId).getVisibility() == View.VISIBLE);
        list = session.home.findViewById(listId);
    }

    /** The text of view id in each row, in list order. */
    List<String> column(int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a new row each time, so no recycled
            // view's earlier text is read.
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** The row named name, as the adapter binds it now. */
    View row(String name) {
        // indexOf gives -1 for a name not in the column, and the adapter is then asked for
        // position -1, so the name must be listed.
        return list.getAdapter().getView(column(nameId).indexOf(name), null, list);
    }

    String text(String name, int id) {
        return ((TextView) row(name).findViewById(id)).getText().toString();
    }

    /** The row named name as shown on the screen. */
    View shown(String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only the ListView's current children are searched, so a row scrolled out of view
            // reaches the AssertionError below, even though row() would find it.
            if (name.contentEquals(((TextView) list.getChildAt(i).findViewById(nameId)).getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("not shown: " + name);
    }

    void tap(int id) {
        session.home.findViewById(id).performClick();
        idle();
    }

    /** Idles the main looper until the condition holds, for at most a minute (the panel answers slowly on a busy machine). */
    static void await(BooleanSupplier condition) {
        Home.waitFor(60, condition);
    }

    /**
     * Waits until the adapter's queue of pending operations is empty, then runs what the last one
     * posted (its progress dialog's show and hide) while the screen is still open.
     */
    static void settle(Collection<?> pending) {
        await(pending::isEmpty);
        idle();
    }

    /** Taps Yes (the positive button) of the alert showing and returns its message. */
    static String yes() {
        // Takes the most recent AlertDialog Robolectric recorded, so the wanted alert must be the
        // last one shown.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        String message = SiteSession.message(alert);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the button's click posted to the main looper before the message is returned.
        idle();
        return message;
    }
}
