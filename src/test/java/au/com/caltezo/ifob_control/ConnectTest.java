/*
 * Runs each site flow through the activity's own buttons and menus, then checks the outcome on the
 * relay (phones, open session, sessions ended), on the push service (registered sites and calls)
 * and in the local site store. Tests start from session.addSite, which registers a site, or
 * session.connect, which goes on to open it. Where a dialog is expected, the newest dialog is
 * captured first and SiteSession.alertAfter then waits for a newer one. Results that arrive later
 * are polled with Home.waitFor rather than read right after the click.
 */
package au.com.caltezo.ifob_control;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import app.sitedata.SyncEntry;
import au.com.caltezo.ifobcontrol.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registering a site, connecting to it and leaving it, through SitesHome's own buttons, against the
 * relay/panel and push-service stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    @Rule
    public final SiteSession session = new SiteSession();

    @Before
    public void setUp() {
        session.start();
    }

    @Test
    public void registeredSiteConnectsToTheAreasScreen() {
        SyncEntry site = session.connect();

        // registration gave the site the stand-in's device index and key, and reg_site reached the push service
        assertEquals(session.relay.phones.get(0).index, (int) site.getDeviceIndex());
        assertEquals(SiteSession.NAME, session.push.site(SiteSession.SERIAL).name);
        assertTrue(session.relay.sessionOpen());
        assertTrue(session.shown("Areas Fragment"));
    }

    @Test
    public void wrongAppCodeIsRefused() {
        // This addSite returns the registration result text; a bad app code must leave the relay
        // with no phone and the push service with no site.
        String result = session.addSite(SiteSession.NAME, SiteSession.SERIAL, "11111111", SiteSession.PIN);

        assertEquals(session.home.getString(R.string.site_registration_serial_or_code_incorrect), result);
        assertTrue(session.relay.phones.isEmpty());
        assertTrue(session.push.sites.isEmpty());
    }

    @Test
    public void wrongPinsLockTheSite() {
        session.addSite();
        AlertDialog prompt = session.tapConnect(SiteSession.NAME);
        // Four wrong PINs keep the same prompt open; the fifth closes it without opening a
        // session.
        for (int i = 0; i < 4; i++) {
            session.answerPin(prompt, "9999");
            assertTrue(prompt.isShowing());
        }
        session.answerPin(prompt, "9999");
        assertFalse(prompt.isShowing());
        assertFalse(session.relay.sessionOpen());

        // locked: Connect now says so instead of asking for the PIN
        AlertDialog locked = session.tapConnect(SiteSession.NAME);
        assertEquals(session.home.getString(R.string.site_disabled), SiteSession.message(locked));
    }

    @Test
    public void connectionErrorShowsItsMessage() {
        // Makes the relay refuse the session with error 5, which must show as the maximum
        // connections message.
        session.relay.sessionError = 5;
        session.addSite();
        // Captured before connecting, so alertAfter returns only the error dialog.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        session.answerPin(session.tapConnect(SiteSession.NAME), SiteSession.PIN);

        AlertDialog alert = SiteSession.alertAfter(before);
        assertEquals(session.home.getString(R.string.panel_max_connections), SiteSession.message(alert));
        assertFalse(session.shown("Areas Fragment"));
    }

    @Test
    public void leavingTheSiteEndsTheSession() {
        session.connect();
        shadowOf(session.home).clickMenuItem(R.id.action_cancel_connection);
        // Polls until exactly one session has ended and the sites screen is back, as both may
        // follow the menu click later.
        Home.waitFor(() -> session.relay.sessionsEnded == 1 && session.shown("SitesHome Fragment"));
        assertFalse(session.relay.sessionOpen());
    }

    @Test
    public void backFromTheAreasScreenEndsTheSession() {
        session.connect();
        session.home.getOnBackPressedDispatcher().onBackPressed();
        Home.waitFor(() -> session.relay.sessionsEnded == 1 && session.shown("SitesHome Fragment"));
    }

    @Test
    public void removedSiteIsUnregistered() {
        session.addSite();
        // Each click is followed by idle so the site rows exist before one is looked up by name.
        session.home.findViewById(R.id.pageName).performClick();
        Home.idle();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        session.row(SiteSession.NAME).findViewById(R.id.deleteSiteButton).performClick();
        SiteSession.alertAfter(before).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Deletion must reach both the push service and the local store before the request is
        // read.
        Home.waitFor(() -> session.push.sites.isEmpty() && SiteRepository.Companion.countSites(session.home) == 0);
        // The unreg_site request names the site by its serial under p_sn.
        assertEquals(SiteSession.SERIAL, session.push.calls("unreg_site").get(0).request.optString("p_sn"));
    }

    @Test
    public void renamedSiteIsRenamedOnThePushService() {
        session.addSite();
        session.home.findViewById(R.id.pageName).performClick();
        Home.idle();
        session.row(SiteSession.NAME).findViewById(R.id.editSiteButton).performClick();
        Home.idle();
        ((EditText) session.home.findViewById(R.id.siteNameEditText)).setText("Beach house");
        shadowOf(session.home).clickMenuItem(R.id.action_save_site);

        // Saving must send the new name to the push service as well as the local store, checked on
        // both.
        Home.waitFor(() -> "Beach house".equals(session.push.site(SiteSession.SERIAL).name));
        assertEquals("Beach house", session.site().getSiteName());
    }
}
