/*
 * Drives the app to a connected site for screen tests, holding the open SitesHome in a shared
 * field. start must run before addSite, connect or any other helper that reads home. Each tap
 * first records the latest alert, and alertAfter then waits for a different, showing, non-progress
 * alert. after ends the UI session and waits for PanelController to drop the old connection before
 * the relay and push services close.
 */
package au.com.caltezo.ifob_control;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.net.BindException;

import app.sitedata.SyncEntry;
import au.com.caltezo.ifobcontrol.R;
import standins.PushServiceStandIn;
import standins.RelayServerStandIn;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowAlertDialog;

import static au.com.caltezo.ifob_control.Home.idle;
import static au.com.caltezo.ifob_control.Home.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reaches a site the way a user does: starts the relay/panel and push-service stand-ins, opens the
 * home screen, adds a site through the settings form (the app registers it through the stand-ins),
 * taps the site's Connect button, answers the PIN prompt and waits for the areas screen. A test holds
 * it as a @Rule: the stand-ins start before each test and close after it (they use fixed ports).
 */
public class SiteSession extends ExternalResource {

    /**
     * The relay is built with this serial and app code, so a site added with the same values
     * registers. PIN is the answer the relay accepts.
     */
    public static final String NAME = "Home", SERIAL = "12345678", APP_CODE = "87654321", PIN = "1234";

    public final RelayServerStandIn relay;
    public final PushServiceStandIn push;
    /**
     * Stays null until start runs, which tells after whether there is a screen to close.
     */
    public SitesHome home;

    public SiteSession() {
        relay = new RelayServerStandIn(SERIAL, APP_CODE);
        push = new PushServiceStandIn();
    }

    /** Starts the stand-ins; while another test run holds their fixed ports, waits (at most five minutes). */
    @Override
    protected void before() throws Exception {
        // Makes up to 301 tries one second apart. after closes whichever service did start, so a
        // half-started pair frees its port before the next try.
        for (int i = 0; ; i++) {
            try {
                relay.start();
                push.start();
                return;
            } catch (BindException e) {
                after();
                if (i == 300) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    /** Opens the home screen. */
    public SitesHome start() {
        home = Home.start().get();
        return home;
    }

    /** Types a new site into the settings form and taps save; returns the registration result shown. */
    public String addSite(String name, String serial, String appCode, String pin) {
        Home.fillNewSite(home, name, serial, appCode, pin);
        // Recording the current alert first lets alertAfter ignore any dialog left over from
        // earlier.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(home).clickMenuItem(R.id.action_save_site);
        return message(alertAfter(before));
    }

    /** Adds the stand-in's site, registered, and returns to the home screen. */
    public SyncEntry addSite() {
        addSite(NAME, SERIAL, APP_CODE, PIN);
        // Accepts the registration result so the app returns to the site list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shown("SitesHome Fragment"));
        return site();
    }

    /** Taps the Connect button of the row named name and waits for the alert that follows (the PIN prompt). */
    public AlertDialog tapConnect(String name) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        row(name).findViewById(R.id.siteButton).performClick();
        return alertAfter(before);
    }

    /** The home list's row of the site named name. */
    public View row(String name) {
        ViewGroup list = home.findViewById(R.id.sitesListView);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.siteNameLabel);
            // contentEquals is used because getText returns a CharSequence. Rows without a name
            // label are skipped.
            if (label != null && name.contentEquals(label.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Types pin into the PIN prompt and taps OK. */
    public void answerPin(AlertDialog prompt, String pin) {
        // The prompt's view is the EditText itself.
        EditText field = (EditText) shadowOf(prompt).getView();
        field.setText(pin);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Adds the stand-in's site, connects with the right PIN and waits for the areas screen. */
    public SyncEntry connect() {
        SyncEntry site = addSite();
        answerPin(tapConnect(NAME), PIN);
        waitFor(() -> shown("Areas Fragment"));
        return site;
    }

    /** The site as stored. */
    public SyncEntry site() {
        // Returns the first stored site, which is the only one in these tests.
        return SiteRepository.Companion.loadAllSites(home).get(0);
    }

    /** Taps the item at position in the connected site's drawer. */
    public void openDrawerItem(int position) {
        ListView drawer = (ListView) home.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // No row view is passed, and the position doubles as the item id.
        drawer.performItemClick(null, position, position);
        idle();
    }

    public boolean shown(String tag) {
        Fragment fragment = home.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isVisible();
    }

    /** Waits for an alert (not a progress dialog) shown after before, and returns it. */
    public static AlertDialog alertAfter(AlertDialog before) {
        waitFor(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is an AlertDialog subclass, so it is excluded here to skip the
            // progress shown while registering or connecting.
            return latest != before && !(latest instanceof ProgressDialog) && latest.isShowing();
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static String message(AlertDialog dialog) {
        // String.valueOf turns a missing message into "null" instead of throwing.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Closes the home screen (its fragments keep static views) and the stand-ins. */
    @Override
    protected void after() {
        try {
            if (home != null) {
                // Captures the controller before stopping, and only when a session is open, so
                // there is something to wait on.
                PanelController connection = PanelController.getSessionId() > 0 ? PanelController.getInstance() : null;
                Home.stop();
                // leaving the home screen ends the session on a background thread, which then drops
                // the controller: wait for that, or it drops the next test's connection
                if (connection != null) {
                    waitFor(() -> PanelController.getInstance() != connection);
                }
            }
        } finally {
            // Closed in finally so the ports are freed even when the wait above fails.
            relay.close();
            push.close();
        }
    }
}
