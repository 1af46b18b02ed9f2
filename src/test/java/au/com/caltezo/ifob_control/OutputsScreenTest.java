/*
 * Checks the outputs list of a connected site against what session.relay holds. It covers names,
 * numbers, states, and the trouble and time-zone markers. It also switches an output on and off
 * through the control buttons and a confirmation, adds an output as a shortcut by long press, and
 * checks that paging to another output in the control panel does not change which output is
 * switched. Each test changes the relay before openOutputs() connects, so the list shows those
 * changes.
 */
package au.com.caltezo.ifob_control;

import android.view.View;

import java.util.List;

import app.sitedata.Shortcut;
import au.com.caltezo.ifobcontrol.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static java.util.Arrays.asList;
import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The outputs screen of a connected site, against the relay/panel stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OutputsScreenTest {

    @Rule
    public final SiteSession session = new SiteSession();

    @Before
    public void setUp() {
        session.start();
    }

    private ListScreen openOutputs() {
        // Connecting is left until the list is opened, so each test can change the relay first.
        session.connect();
        return new ListScreen(session, ListScreen.OUTPUTS, R.id.outputsListView, R.id.outputNameLabel);
    }

    @Test
    public void outputsAsThePanelHoldsThem() {
        session.relay.output(2).on = true;
        session.relay.output(3).trouble = true;
        session.relay.output(1).timeZone = true;
        ListScreen outputs = openOutputs();

        // The list runs from output 3 down to output 1, so names and numbers are asserted in that
        // order; only output 2, switched on above, reads ON.
        assertEquals(asList("Siren", "Gate opener", "Garden lights"), outputs.column(R.id.outputNameLabel));
        assertEquals(asList("Output 3", "Output 2", "Output 1"), outputs.column(R.id.outputNumberLabel));
        assertEquals(asList("OFF", "ON", "OFF"), outputs.column(R.id.outputStatusButton));
        // Output 3 was given trouble, so Siren shows the trouble marker, while Gate opener (output
        // 2) keeps it INVISIBLE rather than GONE.
        assertEquals(View.VISIBLE, outputs.row("Siren").findViewById(R.id.outputTroubleButton).getVisibility());
        assertEquals(View.INVISIBLE, outputs.row("Gate opener").findViewById(R.id.outputTroubleButton).getVisibility());
        // timeZone was set on output 1, which is Garden lights; Siren on output 3 has no time-zone
        // marker.
        assertEquals(View.VISIBLE, outputs.row("Garden lights").findViewById(R.id.outputTimeZoneIndicator).getVisibility());
        assertEquals(View.INVISIBLE, outputs.row("Siren").findViewById(R.id.outputTimeZoneIndicator).getVisibility());
    }

    @Test
    public void outputTurnedOnThenOffAfterConfirmation() {
        // The flag is ORed in, so any other flags the relay already holds are kept.
        session.relay.siteFlags |= 4; // the site asks before a state change
        ListScreen outputs = openOutputs();
        String question = session.home.getString(R.string.confirm_state_change_output_message);

        // shown() supplies a laid-out child to click, while text() below reads a freshly bound
        // row, so the check sees the adapter's current state.
        outputs.shown("Garden lights").findViewById(R.id.outputStatusButton).performClick();
        outputs.tap(R.id.outputControlON);
        assertEquals(question, ListScreen.yes());
        // Waits for both the relay switching output 1 and the row being rebound to ON, because the
        // two happen asynchronously.
        ListScreen.await(() -> session.relay.output(1).on
                && outputs.text("Garden lights", R.id.outputStatusButton).equals("ON"));

        outputs.shown("Garden lights").findViewById(R.id.outputStatusButton).performClick();
        outputs.tap(R.id.outputControlOFF);
        assertEquals(question, ListScreen.yes());
        ListScreen.await(() -> !session.relay.output(1).on
                && outputs.text("Garden lights", R.id.outputStatusButton).equals("OFF"));
        // Outputs 2 and 3 were off from the start, so only output 1 may have changed.
        assertFalse(session.relay.output(2).on || session.relay.output(3).on);
        // Run before the test ends, so the adapter's last queued operation and its dialog finish
        // while the screen is still open.
        ListScreen.settle(((OutputsListAdapter) outputs.list.getAdapter()).pendingTasks);
    }

    @Test
    public void outputShortcutAdded() {
        ListScreen outputs = openOutputs();
        long siteId = session.site().getId();

        outputs.shown("Gate opener").findViewById(R.id.outputNameLabel).performLongClick();
        // The prompt is the shortcut message, a line separator, then the output description, the
        // output number 2 and its name.
        assertEquals(session.home.getString(R.string.add_shortcut_message) + System.lineSeparator()
                + session.home.getString(R.string.device_description_output) + " 2 - Gate opener", ListScreen.yes());
        // The site had no shortcuts before, so the new one is at index 0.
        Shortcut added = ShortcutHelper.Companion.getSiteShortcuts(session.home, siteId).get(0);
        assertEquals("Gate opener", added.getName());
        // The shortcut keeps the id of the stored output record, not the panel's output number 2,
        // so the two are compared through findOutputByOutputId.
        assertEquals(OutputRepository.Companion.findOutputByOutputId(session.home, 2, siteId).getId(),
                added.getOutputID());
    }

    @Test
    public void outputSwitchedIsTheOneTappedThoughNextShowsAnotherInItsRow() {
        // Outputs 4 to 9 are added so the control panel has further outputs to page to.
        for (int number = 4; number <= 9; number++) {
            session.relay.addDoorAndOutput(number, "Extra " + number);
        }
        ListScreen outputs = openOutputs();

        outputs.shown("Garden lights").findViewById(R.id.outputStatusButton).performClick();
        // Next moves the control panel on to another output, yet the ON that follows must still
        // switch output 1, the row that was tapped.
        outputs.tap(R.id.outputsNextButton);
        outputs.tap(R.id.outputControlON);
        // Waits for any output to come on, then asserts that output 1 alone is on.
        ListScreen.await(() -> !switchedOn().isEmpty());
        assertEquals(asList(1), switchedOn());
        ListScreen.settle(((OutputsListAdapter) outputs.list.getAdapter()).pendingTasks);
    }

    private List<Integer> switchedOn() {
        // Numbers of every relay output whose on flag is set, in the relay's order.
        return session.relay.outputs.stream().filter(o -> o.on).map(o -> o.number).collect(toList());
    }
}
