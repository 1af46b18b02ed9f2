/*
 * Drives SitesHome through Robolectric on a fixed 360x640dp screen. Home starts, idles and stops
 * the activity and adds sites, and SiteRepository reads back what was stored. Each test works on
 * one started screen. Where persistence matters, the test stops and starts the screen again and
 * checks the rows rebuilt from storage. One tap on the title enters edit mode and seven open the
 * admin code dialog, and the row and storedOrder helpers let assertions compare what the list
 * draws with the order kept in the repository.
 */
package au.com.caltezo.ifob_control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.sitedata.DaoSession;
import app.sitedata.SyncEntry;
import au.com.caltezo.ifobcontrol.R;

/**
 * The home screen as a user drives it: the list of sites, edit mode (remove, reorder), the hidden
 * server choice and help.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SitesHomeTest {

    /**
     * Runs after every test, failing ones included, so no screen started by one test outlives it.
     */
    @After
    public void leave() {
        Home.stop();
    }

    /**
     * ListView.getChildAt counts only laid-out children, so the adapter position is shifted by the
     * first visible position: with position 2 first on screen, position 3 is child 1, and a row
     * off screen gives null.
     */
    private static View row(SitesHome home, int position) {
        ListView list = home.findViewById(R.id.sitesListView);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * Reads the order from SiteRepository rather than from the list, so assertions check what was
     * stored and not only what is drawn.
     */
    private static List<String> storedOrder(SitesHome home) {
        List<String> names = new ArrayList<>();
        for (SyncEntry site : SiteRepository.Companion.getSitesOrderedByPanel(home)) {
            names.add(site.getSiteName());
        }
        return names;
    }

    @Test
    public void savedSitesShowTheirButtonsAndMessageMarkers() {
        // The sites are changed and saved on one screen, then the screen is stopped and started
        // again, so every assertion below checks rows built from stored data.
        SitesHome first = Home.start().get();
        SyncEntry home = Home.addSite(first, "Home", "1234567", true);
        SyncEntry office = Home.addSite(first, "Office", "7654321", false);
        SyncEntry shop = Home.addSite(first, "Shop", "2345678", true);
        home.setHasNewMessages(true);
        office.setHasAlarmMessage(true);
        shop.setSiteShortcuts(true);
        // The shortcut is added before the site is saved with siteShortcuts set; row 2 is then
        // expected to show the connect and shortcuts buttons.
        ShortcutHelper.Companion.addAreaShortcut(first, shop.getId(), shop.getAreas().get(0), ShortcutAction.ARM);
        for (SyncEntry site : new SyncEntry[]{home, office, shop}) {
            SiteRepository.Companion.saveSite(first, site);
        }
        Home.stop();

        SitesHome app = Home.start().get();
        // Rows follow the order the sites were added (Home 0, Office 1, Shop 2), and Office, added
        // with false as its last argument, is the one expected to show Register.
        assertEquals("Home", ((TextView) row(app, 0).findViewById(R.id.siteNameLabel)).getText().toString());
        assertEquals("Connect", ((Button) row(app, 0).findViewById(R.id.siteButton)).getText().toString());
        assertEquals(View.VISIBLE, row(app, 0).findViewById(R.id.messageMarker).getVisibility());
        assertEquals(View.INVISIBLE, row(app, 0).findViewById(R.id.alarmMessageMarker).getVisibility());
        assertEquals("Register", ((Button) row(app, 1).findViewById(R.id.siteButton)).getText().toString());
        assertEquals(View.VISIBLE, row(app, 1).findViewById(R.id.alarmMessageMarker).getVisibility());
        assertEquals(View.INVISIBLE, row(app, 1).findViewById(R.id.messageMarker).getVisibility());
        // A site with shortcuts shows the connect and shortcuts buttons instead of its site button.
        assertEquals(View.GONE, row(app, 2).findViewById(R.id.siteButton).getVisibility());
        assertEquals(View.VISIBLE, row(app, 2).findViewById(R.id.connectSiteButton).getVisibility());
        assertEquals(View.VISIBLE, row(app, 2).findViewById(R.id.siteShortcutsButton).getVisibility());
    }

    @Test
    public void aSiteIsRemovedWithAllItsData() {
        SitesHome home = Home.start().get();
        Home.addSite(home, "Home", "1234567", true);
        Home.addSite(home, "Office", "7654321", true);
        // A single title tap puts the list in edit mode, and only after it is the row's delete
        // button tapped.
        home.findViewById(R.id.pageName).performClick();
        Home.idle();
        row(home, 0).findViewById(R.id.deleteSiteButton).performClick();
        Home.idle();
        // Confirms the removal through the positive button of the latest dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The list is refreshed once the data is gone.
        Home.waitFor(10, () -> "Office".equals(((TextView) row(home, 0).findViewById(R.id.siteNameLabel)).getText().toString()));

        assertEquals(List.of("Office"), storedOrder(home));
        // Counted after only Office remains, so any area, zone, output or door row of the removed
        // site left behind would raise these totals.
        DaoSession data = ((IfobControl) home.getApplication()).getDaoSession();
        assertEquals(8, data.getAreaDao().count());
        assertEquals(144, data.getZoneDao().count());
        assertEquals(40, data.getOutputDao().count());
        assertEquals(16, data.getDoorDao().count());
    }

    @Test
    public void sitesAreReorderedByDraggingARowInEditMode() {
        SitesHome home = Home.start().get();
        for (String name : new String[]{"Home", "Office", "Shop"}) {
            Home.addSite(home, name, "1234567", true);
        }
        home.findViewById(R.id.pageName).performClick();
        Home.idle();
        ListView list = home.findViewById(R.id.sitesListView);
        View first = row(home, 0);
        // Touches go to the vertical middle of rows 0 and 2, so the drag carries the first site
        // onto the last place.
        float y = first.getTop() + first.getHeight() / 2f;
        float target = row(home, 2).getTop() + row(home, 2).getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, y, 0));
        // Holds the finger down for one second of main-looper time, longer than the platform's
        // default long-press timeout, before it moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 10, target, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, target, 0));
        Home.idle();

        // Moving Home from first to third shifts Office and Shop up one place each; the restart
        // below shows that the rebuilt list follows the stored order.
        assertEquals(List.of("Office", "Shop", "Home"), storedOrder(home));
        Home.stop();
        SitesHome again = Home.start().get();
        assertEquals("Home", ((TextView) row(again, 2).findViewById(R.id.siteNameLabel)).getText().toString());
    }

    @Test
    public void sevenTapsOnTheTitleAndTheAdminCodeOpenTheServerChoice() {
        SitesHome home = Home.start().get();
        // Each tap is followed by idling so its handling runs before the next; after seven the
        // admin code dialog is the latest dialog.
        for (int tap = 0; tap < 7; tap++) {
            home.findViewById(R.id.pageName).performClick();
            Home.idle();
        }
        AlertDialog codeDialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText code = (EditText) shadowOf(codeDialog).getView();
        code.setText("1234");
        // A code of 1234 is expected to be refused: the dialog stays open and serverSelection
        // stays hidden.
        codeDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Home.idle();
        assertTrue(codeDialog.isShowing());
        assertEquals(View.GONE, home.findViewById(R.id.serverSelection).getVisibility());

        // The same dialog and field are reused for the second code, which is expected to open
        // serverSelection.
        code.setText("0000");
        codeDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Home.idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.serverSelection).getVisibility());
        // Choosing a server stores its code in the PanelController singleton's serverIndex and
        // hides the choice again.
        home.findViewById(R.id.myalarmTest).performClick();
        assertEquals(ServerEnvironment.MYALARM_TEST.getCode(), PanelController.getInstance().serverIndex);
        assertEquals(View.GONE, home.findViewById(R.id.serverSelection).getVisibility());
    }

    @Test
    public void theHelpRowOpensTheHelpPage() {
        SitesHome home = Home.start().get();
        home.findViewById(R.id.helpButton).performClick();
        Home.idle();

        WebView page = home.findViewById(R.id.webView);
        // Robolectric's WebView shadow records the last URL passed to loadUrl, so this checks the
        // page requested, not what was rendered.
        assertEquals(home.getString(R.string.url_myalarm_help), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void wrongPinsAcrossPromptsLockTheSite() {
        SitesHome home = Home.start().get();
        SyncEntry site = Home.addSite(home, "Home", "1234567", true);
        // With alwaysRequirePIN saved, opening the site for editing asks for a PIN, which is what
        // brings up the prompt below.
        site.setAlwaysRequirePIN(true);
        SiteRepository.Companion.saveSite(home, site);
        AlertDialog prompt = editSitePrompt(home);
        // Four wrong PINs go into one prompt, which is then cancelled, and the fifth comes after a
        // restart, so the five attempts asserted below can only be reached if failed attempts are
        // stored.
        for (int i = 0; i < 4; i++) {
            enterPin(prompt, "9999");
        }
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // the app is closed and opened again: the fifth wrong PIN comes in a new prompt
        Home.stop();
        SitesHome again = Home.start().get();

        prompt = editSitePrompt(again);
        enterPin(prompt, "9999");
        assertFalse(prompt.isShowing());
        // getSite reads the site back from storage, so both the attempt count and the lockout time
        // are checked as persisted.
        SyncEntry saved = SiteRepository.Companion.getSite(again, site.getId());
        assertEquals(5, (int) saved.getUserFailedPinAttempts());
        assertNotNull(saved.getUserLockedOutTil());
    }

    /** Taps the edit button of the first row in edit mode and returns the PIN prompt. */
    private static AlertDialog editSitePrompt(SitesHome home) {
        // Each call taps the title once to enter edit mode, so it is used once per started screen.
        home.findViewById(R.id.pageName).performClick();
        Home.idle();
        row(home, 0).findViewById(R.id.editSiteButton).performClick();
        Home.idle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the message makes sure the latest dialog is the PIN prompt and not some other
        // dialog.
        assertEquals(home.getString(R.string.pin_required_message), shadowOf(prompt).getMessage().toString());
        return prompt;
    }

    private static void enterPin(AlertDialog prompt, String pin) {
        ((EditText) shadowOf(prompt).getView()).setText(pin);
        // The PIN is set on the dialog's own view, which must be an EditText, and then submitted;
        // idling lets the answer run before the next entry.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Home.idle();
    }
}
