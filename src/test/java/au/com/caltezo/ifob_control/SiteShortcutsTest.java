/*
 * Checks the shortcuts screen reached from a site's row on the home list, with RelayServerStandIn
 * acting as the panel. setUp connects once, then grants the biometric permission. Each test stores
 * its shortcuts and calls goHome, which saves the shortcut and fingerprint settings and waits
 * until the relay session has closed. Unlocking goes through the PIN prompt or the biometric
 * prompt, and the stored failed-PIN count carries across prompts until five failures disable the
 * site. Tests then change the relay's state to check commands, failures and refusals.
 */
package au.com.caltezo.ifob_control;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import app.sitedata.SyncEntry;
import au.com.caltezo.ifobcontrol.R;
import standins.RelayServerStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.util.function.BooleanSupplier;

import static au.com.caltezo.ifob_control.Home.waitFor;
import static au.com.caltezo.ifob_control.SiteSession.alertAfter;
import static au.com.caltezo.ifob_control.SiteSession.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The site shortcuts screen, opened from the site's row on the home list, against the relay/panel
 * stand-in. The site is connected once first (so it holds the panel's programming); its shortcuts
 * are stored through ShortcutHelper as the areas, doors and outputs screens store them.
 */
@RunWith(RobolectricTestRunner.class)
public class SiteShortcutsTest {

    @Rule
    public final SiteSession session = new SiteSession();
    private RelayServerStandIn relay;
    private SyncEntry site;

    @Before
    public void setUp() {
        // Held so the tests can change what the panel reports between steps.
        relay = session.relay;
        session.start();
        // Leaves the areas screen up with a live session, and goHome closes that session.
        site = session.connect();
        // the fingerprint permission is there: only the site's own setting decides between fingerprint and PIN
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_BIOMETRIC);
    }

    @Test
    public void pinUnlocksTheShortcutsAndWrongPinsLockThemOut() {
        ShortcutHelper.Companion.addDoorShortcut(session.home, site.getId(), site.getDoors().get(0));
        ShortcutHelper.Companion.addAreaShortcut(session.home, site.getId(), site.getAreas().get(0), ShortcutAction.ARM);
        goHome(false);
        // the panel no longer allows doors: the door shortcut goes and the area shortcut moves up to 1
        relay.siteFlags &= ~16;

        AlertDialog prompt = openShortcuts();
        session.answerPin(prompt, "9999");
        // A wrong PIN keeps the prompt open. The right one closes it and resets the stored failure
        // count to 0.
        assertTrue(prompt.isShowing());
        session.answerPin(prompt, SiteSession.PIN);
        assertFalse(prompt.isShowing());
        assertEquals(0, (int) session.site().getUserFailedPinAttempts());
        assertEquals(ShortcutHelper.Companion.getSiteShortcuts(session.home, site.getId()).get(0).getName(),
                ((TextView) button(1)).getText().toString());
        // Button 1 shows the first stored shortcut and button 2 is hidden, so only one shortcut is
        // left.
        assertFalse(button(2).isShown());

        session.home.getOnBackPressedDispatcher().onBackPressed();
        waitFor(() -> session.shown("SitesHome Fragment"));
        prompt = openShortcuts();
        // A fresh prompt: after the fifth wrong PIN it closes and the list returns. From then on
        // the shortcuts button shows site_disabled instead of asking.
        for (int i = 0; i < 5; i++) {
            session.answerPin(prompt, "9999");
        }
        assertFalse(prompt.isShowing());
        waitFor(() -> session.shown("SitesHome Fragment"));
        assertEquals(5, (int) session.site().getUserFailedPinAttempts());
        assertEquals(session.home.getString(R.string.site_disabled), message(openShortcuts()));
    }

    @Test
    public void eachShortcutKindCommandsThePanel() {
        ShortcutAction[] actions = {ShortcutAction.ARM_ALL, ShortcutAction.DISARM_ALL, ShortcutAction.ARM,
                ShortcutAction.DISARM, ShortcutAction.ARM_PART_1};
        for (ShortcutAction action : actions) {
            ShortcutHelper.Companion.addAreaShortcut(session.home, site.getId(), site.getAreas().get(0), action);
        }
        ShortcutHelper.Companion.addDoorShortcut(session.home, site.getId(), site.getDoors().get(0));
        ShortcutHelper.Companion.addOutputShortcut(session.home, site.getId(), site.getOutputs().get(0));
        goHome(true);

        // fingerprint on: the biometric prompt, not the PIN dialog, unlocks the shortcuts
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shortcutsButton().performClick();
        waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // Seven buttons: five area actions, then the door, then the output.
        waitFor(() -> button(7).isShown());
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

        RelayServerStandIn.Area house = relay.area(1);
        // Each run starts from the state the previous one left. Run 2 disarms every area, so run 3
        // can show ARM acting on area 1 alone while area 2 stays disarmed.
        run(1, () -> relay.areas.stream().allMatch(a -> a.state == RelayServerStandIn.ARMED_ALL));
        run(2, () -> relay.areas.stream().allMatch(a -> a.state == RelayServerStandIn.DISARMED));
        run(3, () -> house.state == RelayServerStandIn.ARMED_ALL && relay.area(2).state == RelayServerStandIn.DISARMED);
        run(4, () -> house.state == RelayServerStandIn.DISARMED);
        run(5, () -> house.state == RelayServerStandIn.ARMED_PART_1);
        run(6, () -> relay.door(1).state == RelayServerStandIn.OPEN);
        run(7, () -> relay.output(1).on);
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

        // the panel refuses: each kind shows its failure dialog
        house.state = RelayServerStandIn.DISARMED;
        relay.zone(1).open = true;
        relay.doors.clear();
        relay.outputs.clear();
        int[] failures = {R.string.failed_to_change_area_state, R.string.failed_to_open_door, R.string.failed_to_turn_output_on};
        for (int i = 0; i < 3; i++) {
            AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
            // Buttons 3, 6 and 7 are ARM, the door and the output. The negative button dismisses
            // each failure before the next.
            button(new int[] {3, 6, 7}[i]).performClick();
            AlertDialog failed = alertAfter(last);
            assertEquals(session.home.getString(failures[i]), message(failed));
            failed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        assertEquals(RelayServerStandIn.DISARMED, house.state);
    }

    @Test
    public void unavailablePanelOrChangedProgrammingStopsTheShortcuts() {
        ShortcutHelper.Companion.addAreaShortcut(session.home, site.getId(), site.getAreas().get(0), ShortcutAction.ARM);
        goHome(false);
        // With a session error set on the relay, opening the shortcuts gives panel_unavailable
        // instead of the PIN prompt.
        relay.sessionError = 8;
        AlertDialog unavailable = openShortcuts();
        assertEquals(session.home.getString(R.string.panel_unavailable), message(unavailable));
        unavailable.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> session.shown("SitesHome Fragment"));

        relay.sessionError = 0;
        // After this the site's stored programming no longer matches the panel, which the next
        // open reports.
        relay.changeProgramming();

        AlertDialog alert = openShortcuts();
        assertEquals(session.home.getString(R.string.site_shortcuts_panel_programming_changed_alert), message(alert));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Connect now: the full connection, which asks for the site's PIN as the Connect button does
        session.answerPin(alertAfter(alert), SiteSession.PIN);
        // relay.sessionOpen confirms that a live session exists, not just that the screen changed.
        waitFor(() -> session.shown("Areas Fragment") && relay.sessionOpen());
    }

    /** Turns the site's shortcuts (and fingerprint) on as its settings do, and leaves it for the home list. */
    private void goHome(boolean fingerprint) {
        site.setSiteShortcuts(true);
        site.setFingerprintAuthentication(fingerprint);
        SiteRepository.Companion.saveSite(session.home, site);
        session.home.getOnBackPressedDispatcher().onBackPressed();
        // Also waits for the relay session to close, so the next open starts a new one.
        waitFor(() -> session.shown("SitesHome Fragment") && !relay.sessionOpen());
    }

    /** Taps the row's shortcuts button and returns the alert that follows. */
    private AlertDialog openShortcuts() {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shortcutsButton().performClick();
        return alertAfter(before);
    }

    /** Taps shortcut n, waits until it has run and checks the stand-in's state. */
    private void run(int n, BooleanSupplier done) {
        button(n).performClick();
        // Slot 0 is unused so that n from 1 to 7 indexes directly. The progress view goes away
        // once the command has finished.
        View progress = session.home.findViewById(new int[] {0, R.id.shortcut1Progress, R.id.shortcut2Progress,
                R.id.shortcut3Progress, R.id.shortcut4Progress, R.id.shortcut5Progress, R.id.shortcut6Progress,
                R.id.shortcut7Progress}[n]);
        waitFor(() -> progress.getVisibility() == View.GONE);
        // The relay state must match and the button must be left selected.
        assertTrue("shortcut " + n, done.getAsBoolean() && button(n).isSelected());
    }

    /** The shortcuts button of the site's row on the home list. */
    private View shortcutsButton() {
        // idle first so the list has been refreshed. The button must show, which needs the site's
        // shortcuts setting on.
        Home.idle();
        View button = session.row(SiteSession.NAME).findViewById(R.id.siteShortcutsButton);
        assertTrue(button.isShown());
        return button;
    }

    private View button(int n) {
        return session.home.findViewById(new int[] {0, R.id.shortcut1Button, R.id.shortcut2Button, R.id.shortcut3Button,
                R.id.shortcut4Button, R.id.shortcut5Button, R.id.shortcut6Button, R.id.shortcut7Button}[n]);
    }

    @Test
    public void wrongPinsAcrossCancelledPromptsStillLockTheShortcuts() {
        ShortcutHelper.Companion.addAreaShortcut(session.home, site.getId(), site.getAreas().get(0), ShortcutAction.ARM);
        goHome(false);
        AlertDialog prompt = openShortcuts();
        for (int i = 0; i < 4; i++) {
            session.answerPin(prompt, "9999");
        }
        // Cancelling after four failures does not reset the stored count, so one more wrong PIN on
        // the next prompt reaches five.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> session.shown("SitesHome Fragment"));

        prompt = openShortcuts();
        session.answerPin(prompt, "9999");
        assertFalse(prompt.isShowing());
        assertEquals(5, (int) session.site().getUserFailedPinAttempts());
        waitFor(() -> session.shown("SitesHome Fragment"));
        assertEquals(session.home.getString(R.string.site_disabled), message(openShortcuts()));
    }

    @Test
    public void shortcutsCheckTheConnectionAgainWhenTheirViewComesBack() {
        ShortcutHelper.Companion.addAreaShortcut(session.home, site.getId(), site.getAreas().get(0), ShortcutAction.ARM);
        goHome(false);
        session.answerPin(openShortcuts(), SiteSession.PIN);
        waitFor(() -> button(1).isShown());
        // the site's messages open over the shortcuts; back brings the shortcuts' view back
        session.home.openMessagesFragment();
        waitFor(() -> session.shown("Messages Fragment"));
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        session.home.getOnBackPressedDispatcher().onBackPressed();

        AlertDialog prompt = alertAfter(before);
        assertEquals(session.home.getString(R.string.pin_required_message), message(prompt));
        session.answerPin(prompt, SiteSession.PIN);
        waitFor(() -> button(1).isShown());
    }
}
