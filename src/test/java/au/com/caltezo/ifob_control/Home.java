/*
 * Drives the home screen under Robolectric for the tests. start() builds and sets up a SitesHome,
 * records its controller and drains the main looper. stop() tears down every recorded screen so
 * none keeps running into the next test. addSite() goes through the add-site menu using
 * fillNewSite() and type(), saves through the settings fragment and returns home. idle() and
 * waitFor() are the shared ways to let posted work run; waitFor() sleeps in real time between
 * idles, so slower work can finish before its condition is checked again.
 */
package au.com.caltezo.ifob_control;

import android.os.Looper;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.sitedata.SyncEntry;
import au.com.caltezo.ifobcontrol.R;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the home screen (SitesHome) and saves sites through its own settings form, as a user
 * adds them.
 */
final class Home {

    private Home() {
    }

    /**
     * Started screens that stop(): the home list's timers outlive a test, so a screen left running
     * would go on refreshing during the next test.
     */
    private static final List<ActivityController<SitesHome>> started = new ArrayList<>();

    static ActivityController<SitesHome> start() {
        ActivityController<SitesHome> controller = Robolectric.buildActivity(SitesHome.class).setup();
        // Recorded before idling, so stop() still tears the screen down even when the first idle
        // throws.
        started.add(controller);
        idle();
        return controller;
    }

    /** Leaves every screen that start() opened. */
    static void stop() {
        for (ActivityController<SitesHome> controller : started) {
            // A test may already have destroyed a screen itself; that screen is not driven through
            // pause, stop and destroy a second time.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // Cleared so the next test starts with an empty list; the idle after it runs whatever the
        // teardown posted.
        started.clear();
        idle();
    }

    /**
     * Adds a site from the settings form and goes back home. A registered site has the device
     * index that its registration gives it; an unregistered one keeps the form's
     * NOT_REGISTERED.
     */
    static SyncEntry addSite(SitesHome home, String name, String serial, boolean registered) {
        fillNewSite(home, name, serial, "654321", "1234");
        // findFragmentByTag gives null when no fragment carries this tag, so this only works after
        // fillNewSite() has opened the form above.
        SiteSettingsFragment form = (SiteSettingsFragment) home.getSupportFragmentManager().findFragmentByTag("SiteSettings Fragment");
        form.saveSettings();
        SyncEntry site = form.getSite();
        // Only a registered site is saved a second time, after device index 0 is set on the object
        // the form returned.
        if (registered) {
            site.setDeviceIndex(0);
            SiteRepository.Companion.saveSite(home, site);
        }
        home.backFromSettings(null);
        idle();
        return site;
    }

    /** Opens the settings form of a new site from the menu and types the site into it. */
    static void fillNewSite(SitesHome home, String name, String serial, String appCode, String pin) {
        shadowOf(home).clickMenuItem(R.id.action_add_new_site);
        idle();
        type(home, R.id.siteNameEditText, name);
        type(home, R.id.panelSerialNumberEditText, serial);
        type(home, R.id.panelAppCodeEditText, appCode);
        type(home, R.id.panelUserAlarmPINeditText, pin);
    }

    static void type(SitesHome home, int id, String text) {
        ((EditText) home.findViewById(id)).setText(text);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most 20 seconds. */
    static void waitFor(BooleanSupplier condition) {
        waitFor(20, condition);
    }

    /** Idles the main looper until the condition holds, for at most the given seconds. */
    static void waitFor(int seconds, BooleanSupplier condition) {
        // Runs seconds * 20 rounds of a 50 ms sleep; for 20 seconds that is 400 rounds, about 20
        // seconds of wall time plus the idles. The condition is tested before each round, so a
        // condition that already holds neither sleeps nor idles.
        for (int i = 0; i < seconds * 20 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        // Tested once more, because the loop ends either when the condition holds or when the
        // rounds run out.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
