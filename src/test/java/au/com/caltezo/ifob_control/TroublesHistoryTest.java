/*
 * Each test sets panel state on session.relay before connecting, opens a drawer item by its
 * position and waits for the list or dialog it leads to. The rows and collect helpers turn each
 * adapter row into one string of its TextView texts joined with "|". One comparison then covers
 * every field of a trouble or history record.
 */
package au.com.caltezo.ifob_control;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import au.com.caltezo.ifobcontrol.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import standins.RelayServerStandIn;

import static au.com.caltezo.ifob_control.Home.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The troubles and history screens of a connected site, opened from the drawer, showing what the
 * relay/panel stand-in holds.
 */
@RunWith(RobolectricTestRunner.class)
public class TroublesHistoryTest {

    @Rule
    public final SiteSession session = new SiteSession();
    /**
     * Set in setUp from session.start() and used to look up the screen's views.
     */
    private SitesHome home;

    @Before
    public void setUp() {
        home = session.start();
    }

    @Test
    public void troublesAppearUnderTheirDeviceTypes() {
        // The expected AC mains fail row is not set here, so it comes from what the relay holds
        // before this test adds zone 3's tamper and fault 2.
        session.relay.zone(3).tamper = true;
        session.relay.faults.put(2, "Low battery");
        session.connect();

        session.openDrawerItem(4);
        ListView list = home.findViewById(R.id.troublesListView);
        // Waiting for more than one row keeps the check from running on a list that holds only its
        // footer.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > 1);

        // header, device, description per row (the footer is not a trouble)
        assertEquals(List.of("System||AC mains fail", "||Low battery", "Zone|Zone 3|Zone 3 Name tamper"),
                rows(list, list.getAdapter().getCount() - 1));
    }

    @Test
    public void noTroublesGoesBackToTheAreas() {
        // With no faults, the test expects a dialog instead of a troubles list.
        session.relay.faults.clear();
        session.connect();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();

        session.openDrawerItem(4);
        AlertDialog noTroubles = SiteSession.alertAfter(before);
        assertEquals(home.getString(R.string.no_troubles_events), SiteSession.message(noTroubles));
        noTroubles.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Answering OK is expected to lead back to the areas screen, awaited by its fragment name.
        waitFor(() -> session.shown("Areas Fragment"));
    }

    @Test
    public void historyShowsNewestFirstSortsByCategoryAndRefreshes() {
        session.connect();

        session.openDrawerItem(5);
        ListView list = home.findViewById(R.id.historyListView);
        // Five records are awaited first, newest first, so 08:04 is at the top and 08:00 at the
        // bottom.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 5);
        List<String> all = rows(list, 5);
        assertEquals("1|17/05/2024 08:04:00|SYS|AC mains fail", all.get(0));
        assertEquals("1|17/05/2024 08:00:00|OCL|Area 1 armed by user 1", all.get(4));

        // sort by one category: only its records
        home.findViewById(R.id.historySortButton).performClick();
        // Choosing category and then ACC is expected to leave the single access record.
        home.findViewById(R.id.historySortByCategory).performClick();
        home.findViewById(R.id.historySortByACC).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(List.of("1|17/05/2024 08:03:00|ACC|Door 1 access granted"), rows(list, 1));

        // back to all records: the sort refreshes from the panel, which has a new record
        session.relay.addHistory(RelayServerStandIn.ACCESS, "Door 2 access granted");
        // Five records plus the one added give the six awaited, and the new 08:05 record is
        // expected first.
        home.findViewById(R.id.historySortButton).performClick();
        home.findViewById(R.id.historySortBySeqNum).performClick();
        waitFor(() -> list.getAdapter().getCount() == 6);
        assertEquals("1|17/05/2024 08:05:00|ACC|Door 2 access granted", rows(list, 1).get(0));
    }

    /** The texts of the first n rows, each row's TextViews joined with "|" (hidden ones as ""). */
    private static List<String> rows(ListView list, int n) {
        // getView is called with no view to recycle, so each row is built afresh by the adapter
        // and need not be on screen; n must not exceed the adapter's count.
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            View row = adapter.getView(i, null, list);
            List<String> texts = new ArrayList<>();
            collect(row, texts);
            rows.add(String.join("|", texts));
        }
        return rows;
    }

    private static void collect(View view, List<String> texts) {
        // Texts are gathered depth-first in child order. A hidden TextView adds an empty field,
        // which gives the "||" in "System||AC mains fail". Only the view's own visibility is
        // checked, and buttons and checkboxes, being TextViews, are collected too.
        if (view instanceof TextView) {
            texts.add(view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "");
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
