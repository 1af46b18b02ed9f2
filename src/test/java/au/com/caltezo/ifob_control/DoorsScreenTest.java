/*
 * Connects to the default site, opens the doors list through ListScreen and checks each row's
 * name, number, status and indicators against the relay's doors. Doors are then operated through
 * the control panel opened from a row's status button, and each result is read both on the relay
 * and in the row text. ListScreen.await polls a condition, and yes() returns the text of the
 * dialog it answers. Tests that operate doors end by handing the adapter's pendingOps to
 * ListScreen.settle.
 */
package au.com.caltezo.ifob_control;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;

import java.util.List;

import app.sitedata.Area;
import app.sitedata.Door;
import app.sitedata.Shortcut;
import au.com.caltezo.ifobcontrol.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static java.util.Arrays.asList;
import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static standins.RelayServerStandIn.LOCKED;
import static standins.RelayServerStandIn.OPEN;
import static standins.RelayServerStandIn.UNLOCKED;

/** The doors screen of a connected site, against the relay/panel stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DoorsScreenTest {

    @Rule
    public final SiteSession session = new SiteSession();

    @Before
    public void setUp() {
        session.start();
    }

    private ListScreen openDoors() {
        session.connect();
        // The screen is keyed by the name label, so rows are found by door name.
        return new ListScreen(session, ListScreen.DOORS, R.id.doorsListView, R.id.doorNameLabel);
    }

    @Test
    public void doorsAsThePanelHoldsThemAndLoadingLocksNone() {
        // Relay states are set before connecting, so the list is built from them when it loads.
        session.relay.door(2).state = UNLOCKED;
        session.relay.door(3).state = OPEN;
        session.relay.door(3).timeZone = true;
        session.relay.door(1).forced = true;
        ListScreen doors = openDoors();

        // Rows run from door 3 down to door 1.
        assertEquals(asList("Store room", "Back gate", "Main entry"), doors.column(R.id.doorNameLabel));
        assertEquals(asList("Door 3", "Door 2", "Door 1"), doors.column(R.id.doorNumberLabel));
        assertEquals(asList("Open", "Unlocked", "Locked"), doors.column(R.id.doorStatusButton));
        // Only door 1 was forced and only door 3 has a time zone, so each indicator shows on one
        // row alone.
        assertEquals(View.VISIBLE, doors.row("Main entry").findViewById(R.id.doorForcedText).getVisibility());
        assertEquals(View.GONE, doors.row("Back gate").findViewById(R.id.doorForcedText).getVisibility());
        assertEquals(View.VISIBLE, doors.row("Store room").findViewById(R.id.doorTimeZoneIndicator).getVisibility());
        assertEquals(View.GONE, doors.row("Main entry").findViewById(R.id.doorTimeZoneIndicator).getVisibility());
        // loading the list read the doors and changed none of them
        assertEquals(asList(LOCKED, UNLOCKED, OPEN), asList(state(1), state(2), state(3)));
    }

    @Test
    public void doorOperatedUnlockedAndLocked() {
        ListScreen doors = openDoors();

        // Each change opens the control panel from the row's status button, then taps one action.
        doors.shown("Main entry").findViewById(R.id.doorStatusButton).performClick();
        doors.tap(R.id.doorControlOperate);
        // Waits until both the relay state and the row text agree.
        ListScreen.await(() -> state(1) == OPEN && doors.text("Main entry", R.id.doorStatusButton).equals("Open"));

        doors.shown("Main entry").findViewById(R.id.doorStatusButton).performClick();
        doors.tap(R.id.doorControlUnlock);
        // Unlock asks for confirmation first; yes() returns the warning it answered.
        assertEquals(session.home.getString(R.string.door_unlock_warning), ListScreen.yes());
        ListScreen.await(() -> state(1) == UNLOCKED && doors.text("Main entry", R.id.doorStatusButton).equals("Unlocked"));

        doors.shown("Main entry").findViewById(R.id.doorStatusButton).performClick();
        doors.tap(R.id.doorControlLock);
        ListScreen.await(() -> state(1) == LOCKED && doors.text("Main entry", R.id.doorStatusButton).equals("Locked"));
        // Doors 2 and 3 keep the default LOCKED state, as only door 1 was operated.
        assertEquals(asList(LOCKED, LOCKED), asList(state(2), state(3)));
        ListScreen.settle(((DoorListAdapter) doors.list.getAdapter()).pendingOps);
    }

    @Test
    public void doorShortcutAddedAndTheNinthRefused() {
        ListScreen doors = openDoors();
        long siteId = session.site().getId();

        // A long press on the name offers a door shortcut; the message ends with the door number
        // and name.
        doors.shown("Main entry").findViewById(R.id.doorNameLabel).performLongClick();
        assertEquals(session.home.getString(R.string.add_shortcut_message) + System.lineSeparator()
                + session.home.getString(R.string.device_description_door) + " 1 - Main entry", ListScreen.yes());
        Shortcut added = ShortcutHelper.Companion.getSiteShortcuts(session.home, siteId).get(0);
        assertEquals("Main entry", added.getName());
        assertEquals(door(1).getId(), added.getDoorID());

        // seven area shortcuts fill the site's eight
        for (Area area : session.site().getAreas()) {
            // The count is checked before each add, so the loop stops at exactly eight whatever
            // the number of areas.
            for (ShortcutAction action : asList(ShortcutAction.ARM, ShortcutAction.DISARM, ShortcutAction.ARM_ALL)) {
                if (ShortcutHelper.Companion.getShortcutCount(session.home, siteId) < 8) {
                    ShortcutHelper.Companion.addAreaShortcut(session.home, siteId, area, action);
                }
            }
        }
        doors.shown("Back gate").findViewById(R.id.doorNameLabel).performLongClick();
        // The first yes answers the add prompt; the second answers the refusal and returns its
        // message.
        ListScreen.yes();
        assertEquals(session.home.getString(R.string.max_shortcuts_message), ListScreen.yes());
        assertEquals(8, ShortcutHelper.Companion.getShortcutCount(session.home, siteId));
        // The count stays at eight and door 2 gets no shortcut.
        assertFalse(ShortcutHelper.Companion.hasDoorShortcut(session.home, door(2).getId(), siteId));
    }

    private int state(int number) {
        return session.relay.door(number).state;
    }

    /**
     * Looks up the stored Door record by number for this site; its id is what a door shortcut
     * refers to.
     */
    private Door door(int number) {
        return DoorAccess.Companion.findDoorByNumber(session.home, number, session.site().getId());
    }

    @Test
    public void nineDoorsFillTwoPagesAndTheDoorTappedIsTheOneOperated() {
        for (int number = 4; number <= 9; number++) {
            // Doors 4 to 9 make nine doors in all, enough for a second page.
            session.relay.addDoorAndOutput(number, "Extra " + number);
        }
        ListScreen doors = openDoors();

        // Next puts a page-2 door in the row whose button opened the panel
        doors.shown("Main entry").findViewById(R.id.doorStatusButton).performClick();
        doors.tap(R.id.doorsNextButton);
        doors.tap(R.id.doorControlOperate);
        ListScreen.await(() -> !opened().isEmpty());
        // Only door 1 opens: the operation goes to the door whose row opened the panel, not to the
        // page-2 door now shown there.
        assertEquals(asList(1), opened());
        ListScreen.settle(((DoorListAdapter) doors.list.getAdapter()).pendingOps);
    }

    @Test
    public void lockOfADoorNoLongerStoredEndsItsProgress() {
        ListScreen doors = openDoors();
        DoorListAdapter adapter = (DoorListAdapter) doors.list.getAdapter();
        doors.shown("Main entry").findViewById(R.id.doorStatusButton).performClick();
        // Door 1 is deleted from the store while its panel is open, so the lock targets a door no
        // longer stored.
        DoorAccess.Companion.deleteDoorById(session.home, door(1).getId());
        // Captures the newest dialog, so the wait below only accepts one shown after the lock tap.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        doors.tap(R.id.doorControlLock);
        // the lock's own progress dialog, shown and then hidden
        ListScreen.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog
                && !ShadowAlertDialog.getLatestAlertDialog().isShowing() && adapter.pendingOps.isEmpty());
    }

    private List<Integer> opened() {
        // Numbers of the relay's doors that are now OPEN, in the relay's list order.
        return session.relay.doors.stream().filter(d -> d.state == OPEN).map(d -> d.number).collect(toList());
    }
}
