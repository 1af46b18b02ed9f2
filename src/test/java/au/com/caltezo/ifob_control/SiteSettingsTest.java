/*
 * Drives the site settings form from SitesHome, then checks what the repositories hold afterwards.
 * New sites are saved from the menu and go straight into registration. Edits to a saved site split
 * two ways: the clear and reset buttons write at once, while typed edits and switches are saved
 * only when the user confirms on leaving. Other tests cover shortcut renumbering, a setup link
 * filling the form, and the serial-locked warning's timer outliving the form.
 */
package au.com.caltezo.ifob_control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.sitedata.Area;
import app.sitedata.Shortcut;
import app.sitedata.SyncEntry;
import au.com.caltezo.ifobcontrol.R;

/**
 * The settings form of a site, reached from the home screen: adding a site, and editing a saved
 * one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SiteSettingsTest {

    /**
     * Closes the home screen after every test.
     */
    @After
    public void leave() {
        Home.stop();
    }

    private static String message(AlertDialog dialog) {
        // Returns null when there is no dialog, so the method can be polled before one appears.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void aNewSiteIsSavedFromTheFormAndGoesOnToRegistration() {
        SitesHome home = Home.start().get();
        // No network: the registration ends in its own no-network alert.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Home.fillNewSite(home, "Beach house", "1234567", "654321", "2468");
        // Each click flips that switch's default. Afterwards auto-connect and shortcuts are on,
        // while system audio and fingerprint keep their form defaults of on and off.
        home.findViewById(R.id.panelAutoConnectSwitch).performClick();
        home.findViewById(R.id.siteShortcutsSwitch).performClick();
        shadowOf(home).clickMenuItem(R.id.action_save_site);
        String noNetwork = home.getString(R.string.no_network_message);
        Home.waitFor(10, () -> noNetwork.equals(message(ShadowAlertDialog.getLatestAlertDialog())));

        SyncEntry site = SiteRepository.Companion.getSitesOrderedByPanel(home).get(0);
        assertEquals("Beach house", site.getSiteName());
        assertEquals("1234567", site.getSerialNumber());
        assertEquals("654321", site.getAppCode());
        assertEquals("2468", site.getPin());
        assertTrue(site.getAutoConnect());
        assertTrue(site.getSystemAudio());
        assertFalse(site.getFingerprintAuthentication());
        assertTrue(site.getSiteShortcuts());
        // The device index holds the registration status code, which is still NOT_REGISTERED
        // because registration never reached the service.
        assertEquals(RegistrationStatus.NOT_REGISTERED.getCode(), (int) site.getDeviceIndex());
        // Saving a new site also creates its default children: 8 areas, 144 zones, 40 outputs and
        // 16 doors.
        assertEquals(8, site.getAreas().size());
        assertEquals(144, site.getZones().size());
        assertEquals(40, site.getOutputs().size());
        assertEquals(16, site.getDoors().size());
    }

    @Test
    public void aFormThatIsNotValidGetsTheSettingsAlert() {
        SitesHome home = Home.start().get();
        // Same form as the first test except for a five-digit app code. The form is rejected and
        // nothing is stored.
        Home.fillNewSite(home, "Beach house", "1234567", "65432", "2468");
        shadowOf(home).clickMenuItem(R.id.action_save_site);
        Home.idle();

        assertEquals(home.getString(R.string.site_settings_alert_message), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(0, SiteRepository.Companion.countSites(home));
    }

    @Test
    public void aSavedSiteIsEditedAndTheUnsavedEditsAreSavedOnLeaving() {
        SitesHome home = Home.start().get();
        SyncEntry site = Home.addSite(home, "Home", "1234567", true);
        // Both values are written straight to the stored row, so the clear and reset buttons have
        // something to remove.
        site.setLocalSsid("\"HomeWifi\"");
        site.setAreaGroupData(new byte[]{1, 2, 3});
        SiteRepository.Companion.saveSite(home, site);
        // Adds one shortcut so that deleteShortcutButton1 has a row to delete.
        ShortcutHelper.Companion.addAreaShortcut(home, site.getId(), site.getAreas().get(0), ShortcutAction.ARM);
        home.findViewById(R.id.pageName).performClick();
        Home.idle();
        home.findViewById(R.id.editSiteButton).performClick();
        Home.idle();
        assertEquals("Home", ((EditText) home.findViewById(R.id.siteNameEditText)).getText().toString());
        assertEquals("1234", ((EditText) home.findViewById(R.id.panelUserAlarmPINeditText)).getText().toString());

        home.findViewById(R.id.clearWifiButton).performClick();
        // Clearing the Wi-Fi writes at once, while the form is still open.
        assertNull(SiteRepository.Companion.getSite(home, site.getId()).getLocalSsid());
        home.findViewById(R.id.deleteShortcutButton1).performClick();
        Home.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Home.idle();
        assertEquals(0, ShortcutHelper.Companion.getShortcutCount(home, site.getId()));
        home.findViewById(R.id.resetPanelHardwareInformationButton).performClick();
        Home.idle();
        // Confirms the hardware reset. Its effect shows after saving: area group data becomes null
        // and no area is in use.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Home.type(home, R.id.siteNameEditText, "Cottage");
        home.findViewById(R.id.panelSystemFingerprintAuthenticationSwitch).performClick();

        home.findViewById(R.id.backButton).performClick();
        Home.idle();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.settings_changed_message), message(question));
        // Back with unsaved edits asks whether to keep them. The positive button saves the new
        // name and fingerprint setting, then returns to the list.
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Home.waitFor(10, () -> home.findViewById(R.id.sitesListView) != null);

        SyncEntry saved = SiteRepository.Companion.getSite(home, site.getId());
        assertEquals("Cottage", saved.getSiteName());
        assertTrue(saved.getFingerprintAuthentication());
        assertNull(saved.getAreaGroupData());
        for (Area area : saved.getAreas()) {
            assertFalse(area.getInUse());
        }
    }

    @Test
    public void addedAndRenumberedShortcutsKeepTheShortcutOrder() {
        SitesHome home = Home.start().get();
        SyncEntry site = Home.addSite(home, "Home", "1234567", true);
        Area area = site.getAreas().get(0);
        for (ShortcutAction action : new ShortcutAction[]{ShortcutAction.ARM, ShortcutAction.DISARM, ShortcutAction.ARM_ALL}) {
            ShortcutHelper.Companion.addAreaShortcut(home, site.getId(), area, action);
        }
        // the first stored row is last in the order and the last stored row first
        List<Shortcut> rows = ShortcutHelper.Companion.getSiteShortcuts(home, site.getId());
        // The three shortcuts were stored as ARM, DISARM, ARM_ALL. Swapping the first and last
        // indices gives the order ARM_ALL 1, DISARM 2, ARM 3.
        rows.get(0).setIndex(3);
        rows.get(2).setIndex(1);
        ShortcutHelper.Companion.saveShortcut(home, rows.get(0));
        ShortcutHelper.Companion.saveShortcut(home, rows.get(2));
        // The shortcut added next is placed after the existing order, at 4.
        ShortcutHelper.Companion.addAreaShortcut(home, site.getId(), area, ShortcutAction.DISARM_ALL);
        assertEquals(Map.of(ShortcutAction.ARM_ALL.getValue(), 1, ShortcutAction.DISARM.getValue(), 2,
                ShortcutAction.ARM.getValue(), 3, ShortcutAction.DISARM_ALL.getValue(), 4), indexByAction(home, site));

        home.findViewById(R.id.pageName).performClick();
        Home.idle();
        home.findViewById(R.id.editSiteButton).performClick();
        Home.idle();
        // Deletes the second shortcut in index order, which is DISARM, not the second stored row.
        // The ones after it close the gap: ARM goes from 3 to 2 and DISARM_ALL from 4 to 3.
        home.findViewById(R.id.deleteShortcutButton2).performClick();
        Home.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Home.idle();
        assertEquals(Map.of(ShortcutAction.ARM_ALL.getValue(), 1, ShortcutAction.ARM.getValue(), 2,
                ShortcutAction.DISARM_ALL.getValue(), 3), indexByAction(home, site));
    }

    private static Map<Integer, Integer> indexByAction(SitesHome home, SyncEntry site) {
        Map<Integer, Integer> indices = new HashMap<>();
        for (Shortcut shortcut : ShortcutHelper.Companion.getSiteShortcuts(home, site.getId())) {
            // Keyed by area operation. Every action appears once here, because a repeated action
            // would overwrite its entry.
            indices.put(shortcut.getAreaOperation(), shortcut.getIndex());
        }
        return indices;
    }

    @Test
    public void aSetupLinkFillsTheFormOnceAndTypedEditsSurviveAPause() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.alarmportal.example/setup?SN=123456&AC=654321"));
        // setup runs create, start and resume, so the link is handled before the first assertion.
        ActivityController<SitesHome> controller = Robolectric.buildActivity(SitesHome.class, link).setup();
        SitesHome home = controller.get();
        Home.idle();
        assertEquals("123456", ((EditText) home.findViewById(R.id.panelSerialNumberEditText)).getText().toString());
        Home.type(home, R.id.panelSerialNumberEditText, "222222");
        Home.type(home, R.id.panelAppCodeEditText, "333333");

        // After a full pause and resume the typed values survive, so the link is not applied to
        // the form a second time.
        controller.pause().stop().start().resume();
        Home.idle();
        assertEquals("222222", ((EditText) home.findViewById(R.id.panelSerialNumberEditText)).getText().toString());
        assertEquals("333333", ((EditText) home.findViewById(R.id.panelAppCodeEditText)).getText().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void leavingTheFormWhileTheLockedSerialWarningShowsIsSafe() throws Exception {
        SitesHome home = Home.start().get();
        Home.addSite(home, "Home", "1234567", true);
        home.findViewById(R.id.pageName).performClick();
        Home.idle();
        home.findViewById(R.id.editSiteButton).performClick();
        Home.idle();
        // java.util.Timer threads are named "Timer-", so the set difference across the tap
        // isolates the warning's timer.
        Set<Thread> before = timerThreads();
        home.findViewById(R.id.panelSerialNumberEditText).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.serialNumberCantBeChangedTextView).getVisibility());
        Set<Thread> warningTimer = timerThreads();
        warningTimer.removeAll(before);
        assertEquals(1, warningTimer.size());

        home.findViewById(R.id.backButton).performClick();
        Home.idle();
        // The form is gone while the warning's timer is still pending.
        assertNull(home.findViewById(R.id.serialNumberCantBeChangedTextView));
        // the warning's timer hides it two seconds later, with the form gone
        Thread timer = warningTimer.iterator().next();
        timer.join(10000);
        // The thread ending shows the timer finished and was not left running. idle then runs any
        // UI work it posted, with no form present.
        assertFalse(timer.isAlive());
        Home.idle();
    }

    private static Set<Thread> timerThreads() {
        Set<Thread> timers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-")) {
                timers.add(thread);
            }
        }
        return timers;
    }
}
