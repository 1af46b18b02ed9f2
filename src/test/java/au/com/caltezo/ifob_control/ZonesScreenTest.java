/*
 * Each test sets zone state on session.relay, connects, and reads the zones list through
 * ListScreen, which finds rows by zone name and returns one column of labels at a time. Taps are
 * followed either by ListScreen.yes(), whose returned text is compared with the expected message,
 * or by ListScreen.await for a state that both the relay and the list must reach. The last test
 * also deletes a stored zone and watches ZoneAdapter's pending work to check that an unbypass on
 * that zone still ends its progress dialog.
 */
package au.com.caltezo.ifob_control;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.CheckBox;

import au.com.caltezo.ifobcontrol.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.sitedata.Zone;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The zones screen of a connected site, against the relay/panel stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ZonesScreenTest {

    @Rule
    public final SiteSession session = new SiteSession();

    @Before
    public void setUp() {
        session.start();
    }

    /**
     * Connecting happens here, after each test has set the relay, so the first load already
     * carries that state.
     */
    private ListScreen openZones() {
        session.connect();
        return new ListScreen(session, ListScreen.ZONES, R.id.zonesListView, R.id.zoneNameLabel);
    }

    @Test
    public void zonesPagedSortedAndRefreshedAsThePanelHoldsThem() {
        // Zones 4, 2 and 9 get alarm, tamper and open, and the status-first sort puts them in that
        // order above the normal zones.
        session.relay.zone(4).alarm = true;
        session.relay.zone(2).tamper = true;
        session.relay.zone(9).open = true;
        ListScreen zones = openZones();

        // eight to a page, sorted by status first
        assertEquals(asList("Hall PIR", "Lounge PIR", "Office PIR", "Front door", "Kitchen PIR", "Bedroom PIR",
                "Garage door", "Workshop PIR"), zones.column(R.id.zoneNameLabel));
        assertEquals(asList("In alarm", "Tamper", "Open", "Normal", "Normal", "Normal", "Normal", "Normal"),
                zones.column(R.id.zoneStatusLabel));
        assertEquals(asList("House", "House", "Office", "House", "House", "House", "Garage", "Garage"),
                zones.column(R.id.zoneAreaNameLabel));
        // Ten zones at eight to a page leave two for the second page, and going back restores a
        // full page of eight.
        zones.tap(R.id.zonesNextButton);
        assertEquals(asList("Office door", "Smoke detector"), zones.column(R.id.zoneNameLabel));
        assertEquals(asList("Office", "House"), zones.column(R.id.zoneAreaNameLabel));
        zones.tap(R.id.zonesPrevButton);
        assertEquals(8, zones.column(R.id.zoneNameLabel).size());

        zones.tap(R.id.zonesSortButton);
        zones.tap(R.id.zoneSortByAreaName);
        // Only the first page is compared after the area-name sort, and neither Office zone is on
        // it.
        assertEquals(asList("Front door", "Lounge PIR", "Kitchen PIR", "Hall PIR", "Bedroom PIR", "Smoke detector",
                "Garage door", "Workshop PIR"), zones.column(R.id.zoneNameLabel));

        // the ten-second refresh shows what changed on the panel
        session.relay.zone(1).open = true;
        // The change is made on the relay only, so nothing but the screen's periodic refresh can
        // bring the new status in.
        ListScreen.await(() -> zones.text("Front door", R.id.zoneStatusLabel).equals("Open"));
    }

    @Test
    public void zoneBypassedThenUnbypassedWithItsCheckbox() {
        session.relay.siteFlags |= 4; // the site asks before a state change
        ListScreen zones = openZones();

        zones.shown("Front door").findViewById(R.id.zoneBypassCheckbox).performClick();
        assertEquals(session.home.getString(R.string.confirm_state_change_zone_message), ListScreen.yes());
        // The wait needs both the relay's zone 1 and the row's checkbox to show the bypass, so
        // neither the panel command nor the list refresh alone passes it.
        ListScreen.await(() -> session.relay.zone(1).bypassed && checked(zones.row("Front door")));

        zones.shown("Front door").findViewById(R.id.zoneBypassCheckbox).performClick();
        ListScreen.yes();
        ListScreen.await(() -> !session.relay.zone(1).bypassed && !checked(zones.row("Front door")));
        // Zone 2 is checked after the second tap to show that only the tapped zone changed.
        assertFalse(session.relay.zone(2).bypassed);
    }

    @Test
    public void zoneBypassRefusedWhereTheSiteDoesNotAllowIt() {
        // Clears bit 0x80 of siteFlags before connecting; the tap is then expected to show
        // zones_restricted and change nothing on either side.
        session.relay.siteFlags &= ~0x80;
        ListScreen zones = openZones();

        // The box is kept so its checked state can be read after the refusal.
        CheckBox box = zones.shown("Front door").findViewById(R.id.zoneBypassCheckbox);
        box.performClick();
        assertEquals(session.home.getString(R.string.zones_restricted), ListScreen.yes());
        assertFalse(box.isChecked());
        assertFalse(session.relay.zone(1).bypassed);
    }

    private static boolean checked(View row) {
        return ((CheckBox) row.findViewById(R.id.zoneBypassCheckbox)).isChecked();
    }

    @Test
    public void unbypassOfAZoneGoneFromTheStoreEndsItsProgress() {
        // Zone 1 starts bypassed, so the tap below is an unbypass.
        session.relay.zone(1).bypassed = true;
        ListScreen zones = openZones();
        ZoneAdapter adapter = (ZoneAdapter) zones.list.getAdapter();
        CheckBox box = zones.shown("Front door").findViewById(R.id.zoneBypassCheckbox);
        assertTrue(box.isChecked());
        // The Front door zone's id is found through the adapter and the zone is deleted from
        // storage while its row stays on screen.
        for (int i = 0; i < adapter.getCount(); i++) {
            Zone zone = adapter.getItem(i);
            if (zone.getZoneName().equals("Front door")) {
                ZoneAccess.Companion.deleteZoneById(session.home, zone.getId());
            }
        }

        // The latest dialog is noted so that a progress dialog opened by the tap can be told from
        // earlier ones.
        Object before = ShadowAlertDialog.getLatestAlertDialog();
        box.performClick();
        // Waits until the adapter holds nothing pending, then idles so the dialog's dismissal runs
        // before it is checked.
        ListScreen.await(adapter.pending::isEmpty);
        Home.idle();
        Object progress = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progress != before && progress instanceof ProgressDialog);
        assertFalse(((ProgressDialog) progress).isShowing());
    }
}
