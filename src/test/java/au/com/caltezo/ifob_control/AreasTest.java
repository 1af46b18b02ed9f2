/*
 * Drives the areas screen of a connected site under Robolectric and checks each result three ways:
 * the relay's area, door and output state, the row's selected buttons, and the shortcuts stored
 * for the site. Each gesture calls mark first, which clears the recorded sounds and remembers the
 * newest alert, so awaitSound and alert see only what that gesture caused. Taps and holds send raw
 * touch events, while click uses performClick, and every gesture ends by idling the main looper.
 * Rows are always fetched through row, which runs the looper first, so assertions read the list as
 * it was laid out after the adapter's last change.
 */
package au.com.caltezo.ifob_control;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.sitedata.Shortcut;
import app.sitedata.SyncEntry;
import au.com.caltezo.ifobcontrol.R;
import standins.RelayServerStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import static au.com.caltezo.ifob_control.Home.idle;
import static au.com.caltezo.ifob_control.Home.waitFor;
import static au.com.caltezo.ifob_control.SiteSession.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standins.RelayServerStandIn.ARMED_ALL;
import static standins.RelayServerStandIn.ARMED_PART_1;
import static standins.RelayServerStandIn.ARMED_PART_2;
import static standins.RelayServerStandIn.DISARMED;

/**
 * The areas screen against the relay/panel stand-in (areas House with two parts, Garage with one,
 * Office with none): the rows' buttons are tapped and held as a finger does, and each job is read
 * back from the row, the stand-in's areas and the stored shortcuts.
 */
@RunWith(RobolectricTestRunner.class)
public class AreasTest {

    /**
     * The rule supplies the relay, the Home activity, the push service and the site helpers used
     * throughout.
     */
    @Rule
    public final SiteSession session = new SiteSession();
    private RelayServerStandIn relay;
    private ListView list;
    /**
     * Shadows of every MediaPlayer created, in creation order; the create listener fills it and
     * mark empties it.
     */
    private final List<ShadowMediaPlayer> sounds = new ArrayList<>();
    /**
     * Newest alert dialog before the current gesture; alert only accepts a dialog newer than this
     * one.
     */
    private AlertDialog shown;

    @Before
    public void setUp() {
        // the result sounds are short silent files; Robolectric plays any source given a length
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        // a finger on the screen puts it in touch mode, where a list shows no selected row
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        relay = session.relay;
        // Started after the media hooks and touch mode are in place, so they cover everything
        // start and the tests do.
        session.start();
    }

    @Test
    public void armAnAreaAfterConfirmingPlaysTheSoundAndTellsOfBypassedZones() {
        relay.siteFlags |= 0x04; // the site asks for a confirmation
        relay.area(1).extra[4] = 2; // the panel reports two zones auto-bypassed in House
        connect();
        // A down and an up with no looper time between them make a short press, unlike the timed
        // hold used further on.
        tap(row(0).findViewById(R.id.areaArmButton));
        AlertDialog confirm = alert();
        assertEquals(text(R.string.confirm_state_change_area_message), message(confirm));
        // Confirming sends the arm; the bypass alert that follows is found because click marked
        // the confirm dialog as already seen.
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));

        AlertDialog bypassed = alert();
        assertEquals(ARMED_ALL, relay.area(1).state);
        awaitSound(R.raw.area_armed);
        // The message is the count from extra[4], a phrase, the area name and a closing phrase, so
        // extra[4] = 2 gives "2 … House …".
        assertEquals("2 " + text(R.string.zones_were_bypassed_when) + " House " + text(R.string.was_armed), message(bypassed));
        assertRow(0, R.id.areaArmButton);
    }

    @Test
    public void armingAnAreaWithAnOpenZoneIsRefused() {
        relay.zone(6).open = true; // Garage door
        relay.siteFlags &= ~0x40; // nor does this site enable panic
        connect();
        // Without the panic flag the panic button is gone even from the first row, where the panic
        // test below finds it visible.
        assertEquals(View.GONE, row(0).findViewById(R.id.areaPanicButton).getVisibility());
        // Row 1 is Garage, area 2, which holds the open zone 6.
        tap(row(1).findViewById(R.id.areaArmButton));

        assertEquals(text(R.string.unable_to_change_state_message), message(alert()));
        assertEquals(DISARMED, relay.area(2).state);
        // A refused arm leaves both the relay and the row on disarm.
        assertRow(1, R.id.areaDisarmButton);
    }

    @Test
    public void holdingArmArmsAllAreasAndHoldingDisarmDisarmsThem() {
        connect();
        // The 2000 ms is looper time with the finger down; holding arm on row 2, Office, arms
        // every area, not only Office.
        hold(row(2).findViewById(R.id.areaArmButton), 2000);
        awaitSound(R.raw.all_areas_armed);
        // Row i shows area i + 1, so rows 0 to 2 are areas 1 to 3.
        for (int i = 0; i < 3; i++) {
            assertEquals(ARMED_ALL, relay.area(i + 1).state);
            assertRow(i, R.id.areaArmButton);
        }

        // The disarm hold starts on a different row from the arm hold, and still reaches all three
        // areas.
        hold(row(0).findViewById(R.id.areaDisarmButton), 2000);
        awaitSound(R.raw.all_areas_disarmed);
        for (int i = 0; i < 3; i++) {
            assertEquals(DISARMED, relay.area(i + 1).state);
            assertRow(i, R.id.areaDisarmButton);
        }
    }

    @Test
    public void partArmInPartOneThenPartTwoThenDisarm() {
        connect();
        // House is the area with two parts, so row 0 has both part buttons; these are clicked
        // rather than touched.
        click(row(0).findViewById(R.id.areaPartOneArmButton));
        awaitSound(R.raw.area_armed_part1);
        assertEquals(ARMED_PART_1, relay.area(1).state);
        assertRow(0, R.id.areaPartOneArmButton);

        // Part 1 goes straight to part 2 with no disarm between them, and the row moves its
        // selection with it.
        click(row(0).findViewById(R.id.areaPartTwoArmButton));
        awaitSound(R.raw.area_armed_part2);
        assertEquals(ARMED_PART_2, relay.area(1).state);
        assertRow(0, R.id.areaPartTwoArmButton);

        tap(row(0).findViewById(R.id.areaDisarmButton));
        awaitSound(R.raw.area_disarmed);
        assertEquals(DISARMED, relay.area(1).state);
        assertRow(0, R.id.areaDisarmButton);
    }

    @Test
    public void holdingPanicOnTheFirstRowSendsAPanicAlarm() {
        connect();
        View panic = row(0).findViewById(R.id.areaPanicButton);
        assertEquals(View.VISIBLE, panic.getVisibility());
        // Panic is held for 3000 ms of looper time, longer than the 2000 ms used for arming all
        // areas.
        hold(panic, 3000);

        awaitSound(R.raw.panic_alarm_activated);
        assertTrue(relay.area(1).panic);
        assertTrue(row(0).findViewById(R.id.areaPanicButton).isSelected());
    }

    @Test
    public void longPressingAnAreaNameAddsItsShortcutsUpToEight() {
        connect();
        // The six add-shortcut actions; each pass picks the next one and expects the offer to
        // shrink by one.
        int[] actions = {R.id.areaShortcutAddArm, R.id.areaShortcutAddArmAll, R.id.areaShortcutAddPartModeOneArm,
                R.id.areaShortcutAddPartModeTwoArm, R.id.areaShortcutAddDisarm, R.id.areaShortcutAddDisarmAll};
        for (int i = 0; i < actions.length; i++) {
            // The row is read again each pass, as the list may have been laid out again after the
            // last click.
            row(0).findViewById(R.id.areaNameLabel).performLongClick();
            assertEquals(View.VISIBLE, session.home.findViewById(R.id.addAreaShortcut).getVisibility());
            // Worked: before the first pick all 6 are visible, before the sixth only 1 is.
            assertEquals(actions.length - i, offered(actions));
            click(session.home.findViewById(actions[i]));
            assertEquals(View.GONE, session.home.findViewById(R.id.addAreaShortcut).getVisibility());
        }
        List<Shortcut> stored = shortcuts();
        assertEquals(6, stored.size());
        // The cast unboxes getAreaOperation so the int overload of assertEquals compares it with
        // getValue.
        assertEquals(ShortcutAction.ARM.getValue(), (int) stored.get(0).getAreaOperation());
        assertEquals("House", stored.get(0).getArea().getAreaName());

        // A long press does not mark by itself, so mark here lets alert wait for the dialog this
        // press raises.
        mark();
        row(0).findViewById(R.id.areaNameLabel).performLongClick();
        assertEquals(text(R.string.area_shortcuts_already_assigned_message), message(alert()));

        // Garage offers arm, part 1 and disarm; the site's "all areas" shortcuts are taken
        row(1).findViewById(R.id.areaNameLabel).performLongClick();
        assertEquals(3, offered(actions));
        click(session.home.findViewById(R.id.areaShortcutAddArm));
        row(1).findViewById(R.id.areaNameLabel).performLongClick();
        click(session.home.findViewById(R.id.areaShortcutAddDisarm));
        row(1).findViewById(R.id.areaNameLabel).performLongClick();
        click(session.home.findViewById(R.id.areaShortcutAddPartModeOneArm));
        // The third Garage shortcut would be the ninth (6 + 2 + 1), so it is refused with the max
        // message and eight remain.
        assertEquals(text(R.string.max_shortcuts_message), message(alert()));
        assertEquals(8, shortcuts().size());
    }

    @Test
    public void doorAndOutputShortcutsOnTheFirstRowOpenTheDoorAndSwitchTheOutput() {
        // stored as the doors and outputs screens store them, before connecting
        SyncEntry site = session.addSite();
        Context context = session.home.getApplicationContext();
        // Door 1 is added before output 1, and row 0 shows them in that order on its shortcut
        // buttons 1 and 2.
        ShortcutHelper.Companion.addDoorShortcut(context, site.getId(), DoorAccess.Companion.findDoorByNumber(context, 1, site.getId()));
        ShortcutHelper.Companion.addOutputShortcut(context, site.getId(), OutputRepository.Companion.findOutputByOutputId(context, 1, site.getId()));
        // Connects through the same PIN prompt a user answers, then waits for the areas screen
        // before reading the list.
        session.answerPin(session.tapConnect(SiteSession.NAME), SiteSession.PIN);
        waitFor(() -> session.shown("Areas Fragment"));
        showList();

        Button door = row(0).findViewById(R.id.areaShortcut1Button);
        assertEquals("Door 1 name", door.getText().toString());
        click(door);
        // The adapter's IO must be idle before the relay and the button are read; the door button
        // is then marked activated.
        waitFor(() -> adapter().isIoIdle());
        assertEquals(RelayServerStandIn.OPEN, relay.door(1).state);
        assertTrue(row(0).findViewById(R.id.areaShortcut1Button).isActivated());

        Button output = row(0).findViewById(R.id.areaShortcut2Button);
        assertEquals("Output 1 name", output.getText().toString());
        click(output);
        waitFor(() -> adapter().isIoIdle());
        assertTrue(relay.output(1).on);
        assertTrue(row(0).findViewById(R.id.areaShortcut2Button).isSelected());
        // A second click on the same output button switches the output off again and clears its
        // selection.
        click(row(0).findViewById(R.id.areaShortcut2Button));
        waitFor(() -> adapter().isIoIdle());
        assertFalse(relay.output(1).on);
        assertFalse(row(0).findViewById(R.id.areaShortcut2Button).isSelected());
    }

    @Test
    public void aRowsTroubleIndicatorOpensTheTroubles() {
        relay.faults.put(36, "Battery low"); // the fault the app's trouble check asks the panel about
        connect();
        View trouble = row(1).findViewById(R.id.areaIndicatorTrouble);
        assertEquals(View.VISIBLE, trouble.getVisibility());
        // Clicking the indicator must switch the activity to the troubles screen.
        trouble.performClick();
        waitFor(() -> session.shown("Troubles Fragment"));
    }

    /**
     * Counts how many of the given buttons are currently VISIBLE on the home screen.
     */
    private int offered(int[] actions) {
        int n = 0;
        for (int id : actions) {
            n += session.home.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return n;
    }

    private List<Shortcut> shortcuts() {
        return ShortcutHelper.Companion.getSiteShortcuts(session.home, session.site().getId());
    }

    private AreaAdapter adapter() {
        return (AreaAdapter) list.getAdapter();
    }

    private void connect() {
        session.connect();
        showList();
    }

    private void showList() {
        list = session.home.findViewById(R.id.areasListView);
        // Waits for all three area rows, so row can index positions 0 to 2.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 3);
    }

    /** The row on the screen, laid out again after the adapter's last change. */
    private View row(int position) {
        // Runs 50 ms of main-looper time so pending layout passes finish before the child is
        // taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return list.getChildAt(position);
    }

    /** The row shows its area in the mode of the one selected button. */
    private void assertRow(int position, int selected) {
        View row = row(position);
        // A button missing from the row is skipped; each present one must be selected exactly when
        // it is the expected one.
        for (int id : new int[] {R.id.areaArmButton, R.id.areaPartOneArmButton, R.id.areaPartTwoArmButton, R.id.areaDisarmButton}) {
            View button = row.findViewById(id);
            if (button != null) {
                assertEquals(id == selected, button.isSelected());
            }
        }
    }

    private static void touch(View view, int action) {
        // Time and coordinates are all 0; only the action differs between down and up.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /** Forgets the sounds played and the alert shown so far. */
    private void mark() {
        sounds.clear();
        shown = ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(View view) {
        mark();
        view.performClick();
        idle();
    }

    private void tap(View view) {
        mark();
        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_UP);
        idle();
    }

    private void hold(View view, long millis) {
        mark();
        touch(view, MotionEvent.ACTION_DOWN);
        // The hold length is looper time advanced while the finger stays down, so any timers
        // started by the down can fire before the up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        touch(view, MotionEvent.ACTION_UP);
        idle();
    }

    /** Waits for the one sound played since the last touch. */
    private void awaitSound(int sound) {
        waitFor(() -> !sounds.isEmpty());
        // Exactly one sound since the mark: a second one fails the check even if the first one is
        // right.
        assertEquals(1, sounds.size());
        assertEquals(sound, sounds.get(0).getSourceResId());
    }

    /** Waits for an alert shown since the last touch. */
    private AlertDialog alert() {
        return SiteSession.alertAfter(shown);
    }

    private String text(int id) {
        return session.home.getString(id);
    }
}
