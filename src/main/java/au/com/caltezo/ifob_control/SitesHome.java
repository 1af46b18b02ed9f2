/*
 * Runs the main screen of a panel control app. Site lists, settings, QR scanning, help and
 * per-site screens are swapped in and out of one container, and the drawer reaches the per-site
 * screens. Connection, registration, settings-save and removal jobs run on one background executor
 * and post their results back with runOnUiThread. A user connection flows connectCurrentSite →
 * runPanelConnection (register, or connect and then fingerprint or PIN) → checkSiteConnection
 * (pick the Wi-Fi branch) → runConnectionCheck (log in and refresh) → handleConnectResult, which
 * opens Areas or reports an error code. Static fields and many instance flags tie these steps to
 * lifecycle callbacks, which end the session through disconnectSite, and to local broadcast
 * receivers registered in onCreate. getTopFragment, and through it most navigation code, finds the
 * screen on top by using each back stack entry's name as the fragment tag.
 */
package au.com.caltezo.ifob_control;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.CycleInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import au.com.caltezo.ifobcontrol.R;

import com.daimajia.swipe.SwipeLayout;
import com.google.android.gms.vision.barcode.Barcode;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.core.content.res.ResourcesCompat;

import app.sitedata.Area;
import app.sitedata.Door;
import app.sitedata.Keypad;
import app.sitedata.LogRecord;
import app.sitedata.Message;
import app.sitedata.Output;
import app.sitedata.SiteHelpFragment;
import app.sitedata.SyncEntry;
import app.sitedata.Trouble;
import app.sitedata.Zone;

public class SitesHome extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks, BarcodeProcessor.BarcodeUpdateListener {
    /**
     * Static so the selected site survives recreate(). recreate() is called when the container
     * view is missing. onCreate and onResumeFragments() clear it unless siteFromIntent is set.
     */
    private static SyncEntry currentSite;
    /**
     * True while a connection check or auto-connect is running. closingConnectionReceiver ignores
     * broadcasts in that window, and onAutoConnect will not queue a second attempt. It is cleared
     * when the check or auto-connect ends, by the closing receivers, or in onCreate.
     */
    private static boolean autoConnectPending;
    /**
     * Set only by openSiteMessages. Cleared by openMessagesFragment after it commits the
     * messages screen.
     */
    private static boolean siteFromIntent;
    /**
     * Settings screen prefilled from a deep link's SN and AC query parameters in onCreate.
     * setUpLayout pushes it onto the back stack once the layout exists and then sets it to null,
     * so it opens once. It is static, so every instance of this activity shares it.
     */
    private static SiteSettingsFragment pendingSettingsFragment;
    /**
     * Single-thread executor, so connection, registration, settings-save and removal jobs run one
     * at a time in submission order. recreateExecutor swaps it for a new one, and onDestroy shuts
     * it down. Every submit in this class first checks that it is non-null and not shut down, so
     * work requested after shutdown is silently skipped.
     */
    private ExecutorService executor;
    /**
     * Cancels the running fingerprint or biometric scan. It is created when a scan starts and
     * nulled wherever it is cancelled, including onPause, onStop and onDestroy, so a scan does not
     * keep listening after the screen leaves the foreground.
     */
    private CancellationSignal cancellationSignal;
    /**
     * The progress dialog in use, kept so onPause and onStop can dismiss it and so connectToSite
     * and saveSiteSettings reuse a showing dialog instead of opening a second one. The dismissing
     * paths set it back to null.
     */
    private ProgressDialog progressDialog;
    /**
     * The last Wi-Fi or PIN dialog, kept so onPause and onStop can dismiss it when the activity
     * leaves the foreground.
     */
    private AlertDialog alertDialog;
    /**
     * True after the soft keyboard was forced up for a PIN or admin prompt. Each path that toggles
     * the keyboard away clears it, so onPause and onStop toggle only when a forced show is still
     * outstanding.
     */
    private boolean keyboardVisible;
    /**
     * Found in setUpLayout. Methods that reset to the site list call closeDrawers and
     * setDrawerLockMode on these without a null check, except where drawerLayout is looked up
     * again first.
     */
    private NavigationDrawerFragment navigationDrawer;
    private DrawerLayout drawerLayout;
    /**
     * Local handle on the PanelController singleton. Most paths refresh it from getInstance before
     * use, and shutdownConnection sets it to null after clearing the singleton. The menu and
     * back-stack code read a non-null value plus a positive session id as a live site connection.
     */
    private PanelController panelConnection;
    /**
     * Wrong entries since the last success or lockout. It is shared by the site PIN prompt and the
     * admin code prompt (limit 3). The PIN prompt locks on the persisted count, kept separately on
     * the site.
     */
    private int pinAttempts;
    /**
     * Marks a connection that is really a site registration. The closing-connection receivers then
     * skip their failure alert, and closingConnectionReceiver also clears the flag.
     */
    private boolean registrationPending;
    /**
     * Set when the user presses Cancel on the connecting dialog and cleared each time a connecting
     * dialog is shown again. While it is set, handleConnectResult goes to handleConnectError and
     * the closing receivers show no failure alert.
     */
    private boolean connectCancelled;
    /**
     * Set by runConnectionCheck only when refreshPanelInfo succeeds after a login result of 1.
     * handleConnectResult opens Areas only while it is true, and each new connection clears it
     * first.
     */
    private boolean areasPending;
    /**
     * restartPending asks onStart to drop the back stack, cancel the connection and rebuild the
     * list. suppressRestart then makes the next setAutoRestart call a no-op, and that call clears
     * it.
     */
    private boolean restartPending;
    private boolean suppressRestart;
    /**
     * Checked by the background connection steps between stages, so a cancelled connection stops
     * at the next check. cancelConnection and a pending location permission set it, and each fresh
     * connect path clears it. While it is set, showConnectionFailure and showSiteDisabled show
     * nothing.
     */
    private boolean userCancelled = false;
    /**
     * Taps on the edit control since the last admin prompt. The seventh opens the admin prompt.
     * onCreate, openSiteSettings and the seventh tap itself reset it.
     */
    private int adminTapCount = 0;
    /**
     * True between onStart or onResumeFragments and onPause or onStop. Most dialogs, fragment
     * commits and result reports in this class are skipped while it is false.
     */
    private boolean isForeground = false;
    /**
     * Set by syncDrawerWithBackStack while a settings fragment can still be found by tag. If the
     * stack later empties in the foreground, the list is committed again. The back and reset paths
     * clear it.
     */
    private boolean settingsPending = false;
    /**
     * Blocks a second connect tap while one runs. The connect path clears it at each of its exits,
     * and onStart, onResumeFragments, onStop and both closing receivers clear it too. When it is
     * set and there is no session, disconnectSite aborts the work by replacing the executor and
     * closing the controller's connection.
     */
    private boolean operationInProgress = false;
    /**
     * Guards shutdownConnection against a second run. While it is set, disconnectSite does not
     * replace the executor that is sleeping through the shutdown.
     */
    private boolean shutdownInProgress = false;
    /**
     * Set when history or messages is opened from the drawer, and cleared by every other drawer
     * choice. If the back stack then changes while panelConnection is set and the session id is 0
     * or less, syncDrawerWithBackStack returns to the site list.
     */
    private boolean historyPending = false;
    /**
     * Set by the new-push receiver so that the next disconnectSite call, for example from
     * onResumeFragments, returns at once and leaves the session running.
     */
    private boolean skipNextReconnect = false;
    /**
     * True from the moment the location rationale is shown until onRequestPermissionsResult. While
     * it is true, autoConnectToSite and checkSiteConnection set userCancelled and stop.
     */
    private boolean locationPermissionPending = false;
    /**
     * Set with the location rationale so the next onResumeFragments keeps currentSite while the
     * permission flow pauses and resumes the activity. That onResumeFragments call resets it, so
     * it holds for one resume only.
     */
    private boolean keepSiteOnResume = false;
    /**
     * The settings fragment created by addNewSite. backFromSettings uses it when returning from
     * installer info or the QR scanner to a new-site settings screen, and a successful save from
     * the menu sets it to null.
     */
    private SiteSettingsFragment pendingSiteSettings = null;
    /**
     * Set by the shortcut receiver so that syncDrawerWithBackStack keeps the session and
     * currentSite when the back stack empties during the reset to the list. checkSiteConnection
     * clears it at the start of the Wi-Fi decision.
     */
    private boolean connectFromShortcut = false;
    public boolean wasPaused = true;

    /**
     * Each fragment resume first ends any session still open through disconnectSite. It then
     * forgets the selected site, unless the location permission flow or a notification-selected
     * site asked to keep it. keepSiteOnResume lasts one resume only. operationInProgress is
     * cleared so the connect buttons work again, and the menu is rebuilt for the new state.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        isForeground = true;
        disconnectSite();
        if (!keepSiteOnResume && !siteFromIntent) {
            currentSite = null;
        }
        keepSiteOnResume = false;
        operationInProgress = false;
        invalidateOptionsMenu();
    }

    /**
     * Back handler for settings and its sub-screens and for the site list. With installer info or
     * the QR scanner on top it steps back to settings or to the list. With settings on top,
     * unchanged or hidden settings go straight to the list, while changed settings in the
     * foreground ask whether to save. On the list it only leaves edit mode. Any other case,
     * including changed settings in the background, ends in the shared reset at the bottom.
     */
    public void backFromSettings(View view) {
        Fragment topFragment = getTopFragment();
        if (topFragment != null && topFragment.getTag() != null && (topFragment.getTag().equals("Installer Info Fragment") || topFragment.getTag().equals("Site Setup QR Code Reader Fragment"))) {
            int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
            // Example: settings followed by installer info gives two entries, so the user lands
            // back on settings. Installer info opened on its own from the list gives one entry,
            // and the whole stack is replaced by the list.
            if (backStackEntryCount == 2) {
                // The fragment from addNewSite is used once and then forgotten. An existing site's
                // settings screen is found by its tag instead.
                SiteSettingsFragment settings = pendingSiteSettings;
                if (settings != null) {
                    pendingSiteSettings = null;
                } else {
                    settings = (SiteSettingsFragment) getSupportFragmentManager().findFragmentByTag("SiteSettings Fragment");
                }
                if (topFragment.getTag().equals("Installer Info Fragment")) {
                    settings.requestScrollToBottom();
                }
                // Popped after the request, because the settings screen reads it when it starts.
                getSupportFragmentManager().popBackStackImmediate();
            } else if (backStackEntryCount == 1) {
                settingsPending = false;
                // With a null name and POP_BACK_STACK_INCLUSIVE, every entry is popped before the
                // home fragment replaces the container.
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, SitesHomeFragment.newInstance(), "SitesHome Fragment").commit();
                currentSite = null;
            }
        } else {
            Fragment topFragment2 = getTopFragment();
            if (topFragment2 != null && topFragment2.getTag() != null && topFragment2.getTag().equals("SiteSettings Fragment")) {
                SiteSettingsFragment settings = (SiteSettingsFragment) topFragment2;
                // Equal hashes, or a settings screen that is not visible, leave without asking
                // anything.
                if (settings.getSettingsHash().equals(settings.computeSettingsHash()) || !topFragment2.isVisible()) {
                    settingsPending = false;
                    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, SitesHomeFragment.newInstance(), "SitesHome Fragment").commit();
                    currentSite = null;
                    return;
                }
                if (isForeground) {
                    // The prompt cannot be cancelled, so one button must be pressed. Yes saves
                    // through saveSiteSettings, which validates the form again. No discards the
                    // changes and shows the list.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, getDialogTheme()).setTitle(getResources().getString(R.string.settings_changed_title)).setMessage(getResources().getString(R.string.settings_changed_message)).setCancelable(false).setPositiveButton(getResources().getString(R.string.yes), (dialogInterface, which) -> confirmSaveSettings(topFragment2, dialogInterface, which)).setNegativeButton(getResources().getString(R.string.no), (dialogInterface, which) -> discardSettingsChanges(dialogInterface, which));
                    settingsPending = false;
                    builder.show();
                    return;
                }
            } else if (topFragment2 != null && topFragment2.getTag() != null && topFragment2.getTag().equals("SitesHome Fragment")) {
                // Back on the list only turns edit mode off. It never leaves the list.
                SitesHomeFragment sitesHomeFragment = (SitesHomeFragment) topFragment2;
                if (sitesHomeFragment.isVisible()) {
                    sitesHomeFragment.resetEditMode();
                    currentSite = null;
                    return;
                }
            } else if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                SitesHomeFragment sitesHomeFragment2 = (SitesHomeFragment) getSupportFragmentManager().findFragmentByTag("SitesHome Fragment");
                if (sitesHomeFragment2 != null && sitesHomeFragment2.isVisible()) {
                    sitesHomeFragment2.resetEditMode();
                    currentSite = null;
                    return;
                }
            }
            // Shared fallback: clear the settings flag, empty the back stack, show a new list and
            // drop the selected site.
            settingsPending = false;
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, SitesHomeFragment.newInstance(), "SitesHome Fragment").commit();
            currentSite = null;
        }
    }

    /**
     * Opens a blank settings screen. currentSite is nulled first, so setSite receives null and the
     * screen treats it as a new site. The fragment is also kept in pendingSiteSettings so
     * backFromSettings can reach it while installer info or the QR scanner sits on top.
     */
    public void addNewSite() {
        currentSite = null;
        SiteSettingsFragment fragment = SiteSettingsFragment.newInstance();
        fragment.setSite(currentSite);
        pendingSiteSettings = fragment;
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, "SiteSettings Fragment").addToBackStack("SiteSettings Fragment").commit();
        invalidateOptionsMenu();
    }

    public void showHelp() {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, SiteHelpFragment.newInstance(), "Help Fragment").addToBackStack("Help Fragment").commit();
        invalidateOptionsMenu();
    }

    /**
     * The button sits three levels inside the row's SwipeLayout, whose tag holds the ViewHolder
     * with the site id. The site is loaded from the repository by that id. operationInProgress
     * turns repeat taps into no-ops until the connection path clears it.
     */
    public void connectButtonOnClick(View view) {
        if (!operationInProgress) {
            operationInProgress = true;
            SiteListAdapter.ViewHolder viewHolder = (SiteListAdapter.ViewHolder) ((SwipeLayout) view.getParent().getParent().getParent()).getTag();
            currentSite = SiteRepository.Companion.getSite(this, viewHolder.siteId);
            userCancelled = false;
            connectCurrentSite();
        }
    }

    /**
     * Drawer positions: 0 areas, 1 zones, 2 outputs, 3 doors, 4 troubles, 5 history, 6 messages, 7
     * system information, 8 installer info, 9 help. Outputs, doors and history are checked against
     * the site's permissions first. A refused item shows an alert (foreground only) and opens
     * Areas instead. With no selected site nothing opens, though the drawer highlight still moves.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        if (navigationDrawer != null) {
            navigationDrawer.setSelectedItem(position);
        }
        SyncEntry site = currentSite;
        if (site != null) {
            if (position == 2 && !site.getOutputsEnabled()) {
                if (isForeground) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, getDialogTheme());
                    builder.setTitle(getResources().getString(R.string.attention));
                    builder.setPositiveButton(R.string.ok, (dialogInterface, which) -> dismissOutputsRestrictedAlert(dialogInterface, which));
                    builder.setMessage(getResources().getString(R.string.outputs_restricted));
                    builder.show();
                }
                // Example: choosing outputs (2) on a site with outputs disabled shows the
                // restriction alert, sets position to 0, and the switch below opens Areas.
                position = 0;
            } else if (position == 3 && !currentSite.getDoorsEnabled()) {
                if (isForeground) {
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(this, getDialogTheme());
                    builder2.setTitle(getResources().getString(R.string.attention));
                    builder2.setPositiveButton(R.string.ok, (dialogInterface, which) -> dismissDoorsRestrictedAlert(dialogInterface, which));
                    builder2.setMessage(getResources().getString(R.string.doors_restricted));
                    builder2.show();
                }
                position = 0;
            } else if (position == 5 && !currentSite.getHistoryEnabled()) {
                if (isForeground) {
                    AlertDialog.Builder builder3 = new AlertDialog.Builder(this, getDialogTheme());
                    builder3.setTitle(getResources().getString(R.string.attention));
                    builder3.setPositiveButton(R.string.ok, (dialogInterface, which) -> dismissHistoryRestrictedAlert(dialogInterface, which));
                    builder3.setMessage(getResources().getString(R.string.history_restricted));
                    builder3.show();
                }
                position = 0;
            }
        }
        if (currentSite != null) {
            // Cleared for every screen and set again only for history and messages, so only those
            // two screens return to the list when the session is found gone.
            historyPending = false;
            switch (position) {
                case 0:
                    AreasFragment areasFragment = AreasFragment.newInstance();
                    areasFragment.setSite(currentSite);
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, areasFragment, "Areas Fragment").addToBackStack("Areas Fragment").commit();
                    return;
                case 1:
                    ZonesFragment zonesFragment = ZonesFragment.newInstance();
                    zonesFragment.setSite(currentSite);
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, zonesFragment, "Zones Fragment").addToBackStack("Zones Fragment").commit();
                    return;
                case 2:
                    SiteOutputsFragment outputsFragment = SiteOutputsFragment.newInstance();
                    outputsFragment.setSite(currentSite);
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, outputsFragment, "Outputs Fragment").addToBackStack("Outputs Fragment").commit();
                    return;
                case 3:
                    SiteDoorsFragment doorsFragment = SiteDoorsFragment.newInstance();
                    doorsFragment.setSite(currentSite);
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, doorsFragment, "Doors Fragment").addToBackStack("Doors Fragment").commit();
                    return;
                case 4:
                    TroublesFragment troublesFragment = TroublesFragment.newInstance();
                    troublesFragment.setSite(currentSite);
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, troublesFragment, "Troubles Fragment").addToBackStack("Troubles Fragment").commit();
                    return;
                case 5:
                    historyPending = true;
                    SiteHistoryFragment historyFragment = SiteHistoryFragment.newInstance();
                    historyFragment.setSite(currentSite);
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, historyFragment, "History Fragment").addToBackStack("History Fragment").commit();
                    return;
                case 6:
                    historyPending = true;
                    // openMessagesFragment commits the screen itself, and only in the foreground.
                    openMessagesFragment();
                    return;
                case 7:
                    SiteInfoFragment siteInfoFragment = SiteInfoFragment.newInstance();
                    siteInfoFragment.setCurrentSite(currentSite);
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, siteInfoFragment, "System Information Fragment").addToBackStack("System Information Fragment").commit();
                    return;
                case 8:
                    showInstallerInfo();
                    return;
                case 9:
                    showHelp();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Uses the selected site. The variant below takes the site as an argument for callers, such as
     * the list, that have no selected site.
     */
    public void showInstallerInfo() {
        SiteInstallerInfoFragment fragment = SiteInstallerInfoFragment.newInstance();
        fragment.setSite(currentSite);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, "Installer Info Fragment").addToBackStack("Installer Info Fragment").commit();
        invalidateOptionsMenu();
    }

    public void showInstallerInfoFor(SyncEntry site) {
        SiteInstallerInfoFragment fragment = SiteInstallerInfoFragment.newInstance();
        fragment.setSite(site);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, "Installer Info Fragment").addToBackStack("Installer Info Fragment").commit();
        invalidateOptionsMenu();
    }

    /**
     * Taps one to six turn on the list's edit mode. The seventh opens the admin prompt instead and
     * restarts the count. Nothing ties the taps to time, so seven taps far apart still open the
     * prompt unless openSiteSettings or onCreate reset the count in between.
     */
    public void editAndDelSites(View view) {
        adminTapCount++;
        // The seventh tap opens the admin PIN prompt for server selection
        if (adminTapCount == 7) {
            adminTapCount = 0;
            if (isForeground) {
                final EditText editText = new EditText(this);
                editText.setTextColor(ContextCompat.getColor(this, R.color.white));
                editText.setHighlightColor(ContextCompat.getColor(this, R.color.white));
                // A numeric field with masked digits.
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this, getDialogTheme());
                builder.setTitle(getResources().getString(R.string.myalarm));
                builder.setView(editText);
                // These builder listeners act only until the dialog shows. bindAdminPinButtons
                // then installs button listeners of its own, which stops the dialog closing itself
                // after a wrong code.
                builder.setPositiveButton(R.string.ok, (dialogInterface, which) -> dismissAdminPinOk(dialogInterface, which));
                builder.setNegativeButton(R.string.cancel, (dialogInterface, which) -> dismissAdminPinCancel(dialogInterface, which));
                builder.setMessage(getResources().getString(R.string.enter_myalarm_admin_pin));
                final AlertDialog adminPinDialog = builder.create();
                adminPinDialog.setCancelable(false);
                adminPinDialog.setCanceledOnTouchOutside(false);
                adminPinDialog.setOnShowListener((dialogInterface) -> bindAdminPinButtons(adminPinDialog, editText, dialogInterface));
                adminPinDialog.show();
            }
            // This block runs even when the prompt was skipped in the background, so the keyboard
            // is forced up and keyboardVisible set either way.
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                // keyboardVisible records the forced show so onPause and onStop can toggle the
                // keyboard away.
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                keyboardVisible = true;
            }
        } else {
            // Ordinary taps act only while the list is showing, either as the top back stack entry
            // or, with an empty stack, found by its tag.
            Fragment topFragment = getTopFragment();
            if (topFragment != null && topFragment.getTag() != null && topFragment.getTag().equals("SitesHome Fragment")) {
                SitesHomeFragment sitesHomeFragment = (SitesHomeFragment) topFragment;
                if (sitesHomeFragment.isVisible()) {
                    sitesHomeFragment.enableEditMode();
                    currentSite = null;
                }
            } else if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                SitesHomeFragment sitesHomeFragment2 = (SitesHomeFragment) getSupportFragmentManager().findFragmentByTag("SitesHome Fragment");
                if (sitesHomeFragment2 != null && sitesHomeFragment2.isVisible()) {
                    sitesHomeFragment2.enableEditMode();
                    currentSite = null;
                }
            }
        }
    }

    /**
     * The edit button sits two levels inside a RelativeLayout row whose tag carries the
     * ViewHolder.
     */
    public void editSiteButtonOnClick(View view) {
        currentSite = SiteRepository.Companion.getSite(this, ((SiteListAdapter.ViewHolder) ((RelativeLayout) view.getParent().getParent()).getTag()).siteId);
        // A PIN-protected site asks for PIN or fingerprint first. FALSE means site settings open
        // after that instead of a connection.
        // The flag comes from the panel, so a site never connected yet has none and opens directly.
        if (Boolean.TRUE.equals(currentSite.getAlwaysRequirePIN())) {
            authenticateThenConnect(null, Boolean.FALSE);
        } else {
            openSiteSettings();
        }
    }

    /**
     * Selects the tapped site and opens its messages. Nothing opens unless the activity is in the
     * foreground.
     */
    public void messageButtonOnClick(View view) {
        currentSite = SiteRepository.Companion.getSite(this, ((SiteListAdapter.ViewHolder) ((SwipeLayout) view.getParent().getParent()).getTag()).siteId);
        openMessagesFragment();
    }

    /**
     * Asks before removing. Yes passes the site loaded here to removeSite, which deletes it on the
     * executor. No only closes the dialog.
     */
    public void deleteSiteButtonOnClick(View view) {
        final SyncEntry site = SiteRepository.Companion.getSite(this, ((SiteListAdapter.ViewHolder) ((RelativeLayout) view.getParent().getParent()).getTag()).siteId);
        new AlertDialog.Builder(this, getDialogTheme()).setTitle(getResources().getString(R.string.remove_site_title)).setMessage(getResources().getString(R.string.remove_site_message)).setCancelable(false).setPositiveButton(getResources().getString(R.string.yes), (dialogInterface, which) -> onRemoveSiteYes(site, dialogInterface, which)).setNegativeButton(getResources().getString(R.string.no), (dialogInterface, which) -> cancelRemoveSite(dialogInterface, which)).show();
    }

    /**
     * If the container view is missing, the activity is recreated and this tap does nothing more.
     * Otherwise the shortcuts screen opens for the loaded site, which stays in currentSite for a
     * later shortcut connect.
     */
    public void siteShortcutsButtonOnClick(View view) {
        SiteListAdapter.ViewHolder viewHolder = (SiteListAdapter.ViewHolder) ((SwipeLayout) view.getParent().getParent().getParent()).getTag();
        currentSite = SiteRepository.Companion.getSite(this, viewHolder.siteId);
        SiteShortcutsFragment fragment = SiteShortcutsFragment.Factory.newInstance();
        fragment.setCurrentSite(currentSite);
        if (findViewById(R.id.container) == null) {
            recreate();
            return;
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, "Site Shortcuts Fragment").addToBackStack("Site Shortcuts Fragment").commit();
        invalidateOptionsMenu();
    }

    public void showAreas() {
        onNavigationDrawerItemSelected(0);
    }

    public void showTroubles() {
        onNavigationDrawerItemSelected(4);
    }

    /**
     * Takes a one-based position: 1 highlights drawer item 0.
     */
    public void selectNavigationItem(int position) {
        if (navigationDrawer != null) {
            navigationDrawer.setSelectedItem(position - 1);
        }
    }

    /**
     * Opens settings for currentSite, which is null for a new site. It resets the admin tap count,
     * so the admin prompt again needs seven taps.
     */
    void openSiteSettings() {
        SiteSettingsFragment fragment = SiteSettingsFragment.newInstance();
        fragment.setSite(currentSite);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, "SiteSettings Fragment").addToBackStack("SiteSettings Fragment").commit();
        invalidateOptionsMenu();
        adminTapCount = 0;
    }

    /**
     * Stacks the scanner above settings. applyQrCodeSettings pops it again once a QR code is read.
     */
    public void openQrScanner() {
        QrScannerFragment fragment = QrScannerFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, "Site Setup QR Code Reader Fragment").addToBackStack("Site Setup QR Code Reader Fragment").commit();
        invalidateOptionsMenu();
    }

    /**
     * Shown when a site without remote access does not answer the ping. It is kept in alertDialog
     * so pausing dismisses it.
     */
    private void showOutsideWifiAlert() {
        if (isForeground) {
            alertDialog = new AlertDialog.Builder(this, getDialogTheme()).setTitle(getResources().getString(R.string.attention)).setMessage(getResources().getString(R.string.outside_local_wifi_message)).setCancelable(false).setPositiveButton(getResources().getString(R.string.ok), (dialogInterface, which) -> dismissOutsideWifiAlert(dialogInterface, which)).create();
            alertDialog.show();
        }
    }

    /**
     * Registration job on the executor. It shows the registration progress if needed, points the
     * controller at the site, and gives up with a no-network alert only when both probe hosts are
     * unreachable. It then calls connectToBestSiteDirect, and a result of 1 also registers the
     * device token with the site. The dialog is dismissed, and the result is reported unless the
     * user cancelled or the activity left the foreground.
     */
    private void connectToPanel(final ProgressDialog dialog, SyncEntry site) {
        if (!dialog.isShowing()) {
            runOnUiThread(() -> showRegistrationProgress(dialog));
        }
        PanelController connection = PanelController.getInstance();
        // Stays 0 when there is no site or the user has cancelled. If a report is shown, 0 falls
        // into showRegistrationResult's general failure message.
        int result = 0;
        if (site != null && !userCancelled) {
            connection.panel = site;
            if (connection.isHostUnreachable(getApplicationContext(), "https://www.alarmportal.example/")
                    && connection.isHostUnreachable(getApplicationContext(), "https://www.google.com/")) {
                runOnUiThread(() -> showNoNetworkAlertAfterCheck(dialog));
                return;
            }
            result = connection.connectToBestSiteDirect(getApplicationContext());
            if (result == 1) {
                new SiteRefresher().registerSite(this, ((IfobControl) getApplication()).getDeviceToken(), site);
            }
        }
        runOnUiThread(() -> dismissProgressDialog(dialog));
        if (isForeground && !userCancelled) {
            // Copied into an effectively final local so the lambda can capture it.
            int finalResult = result;
            runOnUiThread(() -> showRegistrationResult(finalResult));
        }
    }

    /**
     * Same-Wi-Fi outcome of the ping branch. Like the other branch helpers, it runs the connection
     * check only while a site is selected.
     */
    private void connectAtSameWifi(ProgressDialog dialog) {
        if (currentSite != null) {
            startConnectionCheck(dialog);
        }
    }

    /**
     * Other-Wi-Fi outcome. It runs the same connection check as the same-Wi-Fi case.
     */
    private void connectAtOtherWifi(ProgressDialog dialog) {
        if (currentSite != null) {
            startConnectionCheck(dialog);
        }
    }

    /**
     * Asks whether the current Wi-Fi is this site's local network, but only while a site is
     * selected.
     */
    private void showLocalWifiPrompt(ProgressDialog dialog) {
        if (currentSite != null) {
            showLocalWifiDialog(dialog);
        }
    }

    /**
     * Yes stores the current SSID as the site's local network before connecting, and No connects
     * without storing. Both buttons end in startConnectionCheck, so the answer never stops the
     * connection. The dialog is kept in alertDialog and shown only in the foreground.
     */
    private void showLocalWifiDialog(ProgressDialog dialog) {
        if (isForeground) {
            alertDialog = new AlertDialog.Builder(this, getDialogTheme())
                    .setTitle(getResources().getString(R.string.local_wifi_title))
                    .setMessage(getResources().getString(R.string.local_wifi_message)).setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.yes), (dialogInterface, which) -> onLocalWifiYes(dialog, dialogInterface, which))
                    .setNegativeButton(getResources().getString(R.string.no), (dialogInterface, which) -> onLocalWifiNo(dialog, dialogInterface, which)).create();
            alertDialog.show();
        }
    }

    private void onLocalWifiYes(ProgressDialog dialog, DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        // Read with silent TRUE, so no permission request opens here. An empty result leaves the
        // stored local SSID unchanged, but the site is saved either way.
        String currentSsid = getCurrentSsid(Boolean.TRUE);
        if (!currentSsid.equals("")) {
            currentSite.setLocalSsid(currentSsid);
        }
        SiteRepository.Companion.saveSite(this, currentSite);
        startConnectionCheck(dialog);
    }

    private void onLocalWifiNo(ProgressDialog dialog, DialogInterface dialogInterface, int which) {
        dialogInterface.cancel();
        startConnectionCheck(dialog);
    }

    private void showLocalWifiForNewSite(ProgressDialog dialog) {
        showLocalWifiDialog(dialog);
    }

    /**
     * Shown when both probe hosts fail before a user connection. The progress dialog is closed
     * first and cleared from progressDialog. The alert is built even in the background but shown
     * only in the foreground.
     */
    private void showNoNetworkAlert(ProgressDialog dialog) {
        if (dialog.isShowing()) {
            dialog.dismiss();
            progressDialog = null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, getDialogTheme());
        builder.setTitle(getResources().getString(R.string.no_network_title));
        builder.setPositiveButton(R.string.ok, (dialogInterface, which) -> dismissNoNetworkAlert(dialogInterface, which));
        builder.setMessage(getResources().getString(R.string.no_network_message));
        if (isForeground) {
            builder.create().show();
        }
    }

    /**
     * Same alert as showNoNetworkAlert, used by the registration path in connectToPanel.
     */
    private void showNoNetworkAlertAfterCheck(ProgressDialog dialog) {
        if (dialog.isShowing()) {
            dialog.dismiss();
            progressDialog = null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, getDialogTheme());
        builder.setTitle(getResources().getString(R.string.no_network_title));
        builder.setPositiveButton(R.string.ok, (dialogInterface, which) -> dismissNoNetworkRetryAlert(dialogInterface, which));
        builder.setMessage(getResources().getString(R.string.no_network_message));
        if (isForeground) {
            builder.create().show();
        }
    }

    /**
     * Accepts null because the settings-edit path starts authentication without a progress dialog.
     */
    private void dismissProgress(ProgressDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Registration progress for connectToPanel. It is kept in progressDialog so onPause and onStop
     * can close it, and it cannot be cancelled by the user.
     */
    private void showRegistrationProgress(ProgressDialog dialog) {
        progressDialog = dialog;
        dialog.setMessage(getResources().getString(R.string.registering_site_on_myalarm));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        if (isForeground) {
            dialog.show();
        }
    }

    /**
     * Same setup as showRegistrationProgress, used by registerPanelSettings before the settings
     * are saved.
     */
    private void prepareRegistrationDialog(ProgressDialog dialog) {
        progressDialog = dialog;
        dialog.setMessage(getResources().getString(R.string.registering_site_on_myalarm));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        if (isForeground) {
            dialog.show();
        }
    }

    /**
     * Removal progress. Unlike the other progress dialogs, it is shown without a foreground check
     * and not stored in progressDialog.
     */
    private void showRemovingProgress(ProgressDialog dialog) {
        dialog.setMessage(getResources().getString(R.string.remove_site_title));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
    }

    private void startRegistrationFromSettings(SiteSettingsFragment fragment) {
        if (!userCancelled) {
            // registrationPending marks this as a registration, so closing-connection
            // broadcasts show no failure alert.
            registrationPending = true;
            connectToSite(fragment.getSite());
        }
    }

    /**
     * Only a result of 1 after a successful info refresh (areasPending) opens the areas screen. It
     * also unlocks the drawer. Anything else goes to handleConnectError.
     */
    private void handleConnectResult(int code, ProgressDialog dialog) {
        // Example: a login result of 1 with a successful refreshPanelInfo and no cancel opens
        // Areas. A login result of 1 whose refresh failed goes to handleConnectError, which treats
        // 1 as a generic failure, ends the session and returns to the list.
        if (areasPending && !connectCancelled && code == 1 && isForeground) {
            AreasFragment fragment = AreasFragment.newInstance();
            fragment.setSite(currentSite);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, "Areas Fragment").addToBackStack("Areas Fragment").commit();
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            if (drawerLayout == null) {
                drawerLayout = findViewById(R.id.drawer_layout);
            }
            if (drawerLayout != null) {
                // Unlocked only here, after a successful connection. The reset paths lock it
                // closed again.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        } else {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            handleConnectError(code);
        }
    }

    /**
     * No in the save prompt. The edits are dropped by emptying the stack and showing a new list.
     */
    private void discardSettingsChanges(DialogInterface dialogInterface, int which) {
        dialogInterface.cancel();
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, SitesHomeFragment.newInstance(), "SitesHome Fragment").commit();
        currentSite = null;
    }

    /**
     * Auto-connect entry on the UI thread. It clears the cancel and areas flags, selects the site
     * and starts the same path as a connect tap, without the operationInProgress guard.
     */
    private void connectSelectedSite(SyncEntry site) {
        userCancelled = false;
        areasPending = false;
        currentSite = site;
        connectCurrentSite();
    }

    /**
     * Cancel on the connecting dialog, which closes the dialog itself. connectCancelled stops the
     * failure alerts that the resulting close would otherwise bring, and cancelConnection stops
     * the session.
     */
    private void onConnectCancel(DialogInterface dialogInterface, int which) {
        progressDialog = null;
        connectCancelled = true;
        cancelConnection();
    }

    /**
     * Reuses the connecting dialog for the check and clears connectCancelled. The dialog is shown
     * only if hidden and in the foreground.
     */
    private void showConnectingDialog(ProgressDialog dialog) {
        connectCancelled = false;
        if (!dialog.isShowing() && isForeground) {
            dialog.show();
        }
    }

    /**
     * An unregistered site gets a registration message with no cancel button. A registered site
     * gets a cancelable dialog whose negative button aborts the connection.
     */
    private void showConnectingProgress(ProgressDialog dialog) {
        // Cleared here so that a cancel from an earlier attempt does not silence this one.
        connectCancelled = false;
        SyncEntry site = currentSite;
        if (site != null) {
            if (site.getDeviceIndex().intValue() == RegistrationStatus.NOT_REGISTERED.getCode()) {
                dialog.setMessage(getResources().getString(R.string.registering_site_on_myalarm));
            } else {
                dialog.setMessage(getResources().getString(R.string.connecting));
                dialog.setCancelable(true);
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), (dialogInterface, which) -> onConnectCancel(dialogInterface, which));
            }
        }
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Executor job after the Wi-Fi decision. autoConnectPending is raised so closing broadcasts
     * during the login are ignored. openRemoteSession gives the login result; on 1 the site's
     * troubles list is emptied and refreshPanelInfo runs, and only its success sets areasPending.
     * In the foreground, the result goes to handleConnectResult on the UI thread. Each early
     * return clears operationInProgress.
     */
    private void runConnectionCheck(ProgressDialog dialog) {
        if (currentSite != null) {
            autoConnectPending = true;
            runOnUiThread(() -> showConnectingDialog(dialog));
            areasPending = false;
            if (currentSite != null && !userCancelled) {
                int loginResult = panelConnection.openRemoteSession(getApplicationContext());
                if (loginResult == 1 && !userCancelled) {
                    SyncEntry site = currentSite;
                    if (site == null) {
                        operationInProgress = false;
                        return;
                    }
                    if (site.getTroubles() != null) {
                        currentSite.getTroubles().clear();
                    }
                    if (panelConnection.refreshPanelInfo(getApplicationContext())) {
                        areasPending = true;
                        autoConnectPending = false;
                    }
                }
                // The check is over. Posted, so a closing broadcast it caused is still ignored.
                runOnUiThread(() -> autoConnectPending = false);
                if (isForeground) {
                    operationInProgress = false;
                    runOnUiThread(() -> handleConnectResult(loginResult, dialog));
                }
            } else {
                operationInProgress = false;
            }
        } else {
            operationInProgress = false;
        }
    }

    /**
     * Yes in the save prompt. saveSiteSettings validates the form again before queueing the save.
     */
    private void confirmSaveSettings(Fragment fragment, DialogInterface dialogInterface, int which) {
        dialogInterface.cancel();
        saveSiteSettings((SiteSettingsFragment) fragment);
    }

    private void onRemoveSiteYes(SyncEntry site, DialogInterface dialogInterface, int which) {
        dialogInterface.cancel();
        removeSite(site);
    }

    /**
     * Use PIN on the fingerprint dialog for Android 6 to 8. The scan is cancelled before the PIN
     * prompt opens, so the sensor stops listening.
     */
    private void onFingerprintUsePin(ProgressDialog dialog, Boolean connectAfterAuth, DialogInterface dialogInterface, int which) {
        dialogInterface.cancel();
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
        showPinEntry(dialog, connectAfterAuth);
    }

    /**
     * Cancel on that dialog stops the scan and opens nothing else, so the authentication ends
     * there.
     */
    private void cancelFingerprintPrompt(DialogInterface dialogInterface, int which) {
        dialogInterface.cancel();
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    /**
     * Negative button of the Android 9+ biometric prompt. It releases the scan and falls back to
     * the PIN prompt rather than ending the attempt.
     */
    private void onBiometricCancel(ProgressDialog dialog, Boolean connectAfterAuth, DialogInterface dialogInterface, int which) {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
        showPinEntry(dialog, connectAfterAuth);
    }

    /**
     * Queues the registration job. A progress dialog that is already in use is reused, so a
     * settings save and the registration it starts share one dialog.
     */
    private void connectToSite(SyncEntry site) {
        if (executor != null && !executor.isShutdown()) {
            ProgressDialog current = progressDialog;
            ProgressDialog dialog = current == null ? new ProgressDialog(this, getDialogTheme()) : current;
            executor.submit(() -> connectToPanel(dialog, site));
        }
    }

    /**
     * Start of a user connection. A new progress dialog becomes progressDialog and is set up on
     * the UI thread, then runPanelConnection is queued, so the dialog shows before the work runs.
     */
    private void connectCurrentSite() {
        if (executor != null && !executor.isShutdown()) {
            ProgressDialog dialog = new ProgressDialog(this, getDialogTheme());
            progressDialog = dialog;
            runOnUiThread(() -> showConnectingProgress(dialog));
            executor.submit(() -> runPanelConnection(dialog));
        }
    }

    /**
     * Removal runs on the executor with its own progress dialog.
     */
    private void removeSite(SyncEntry site) {
        if (executor != null && !executor.isShutdown()) {
            ProgressDialog dialog = new ProgressDialog(this, getDialogTheme());
            executor.submit(() -> removeSiteData(dialog, site));
        }
    }

    /**
     * Runs on the executor. It unregisters the site from the server, then deletes every child
     * record type before the site row itself, then renumbers the stored sites. Each reset call
     * must run before its getter so the list being deleted is current.
     */
    private void removeSiteData(ProgressDialog dialog, SyncEntry site) {
        // Cleared so that showConnectionFailure and showSiteDisabled are not left silenced by an
        // earlier cancel.
        runOnUiThread(() -> showRemovingProgress(dialog));
        userCancelled = false;
        // Unregistering runs first and is called even when site is null. Only the deletes below
        // are guarded.
        new SiteRefresher().unregisterSite(this, ((IfobControl) getApplication()).getDeviceToken(), site);
        if (site != null) {
            site.resetAreas();
            for (Area area : site.getAreas()) {
                AreaRepository.Companion.deleteArea(this, area.getId());
            }
            site.resetZones();
            for (Zone zone : site.getZones()) {
                ZoneAccess.Companion.deleteZoneById(this, zone.getId());
            }
            site.resetOutputs();
            for (Output output : site.getOutputs()) {
                OutputRepository.Companion.deleteOutput(this, output.getId());
            }
            site.resetDoors();
            for (Door door : site.getDoors()) {
                DoorAccess.Companion.deleteDoorById(this, door.getId());
            }
            site.resetKeypads();
            for (Keypad keypad : site.getKeypads()) {
                KeypadService.Companion.deleteKeypad(this, keypad.getId());
            }
            site.resetLogRecords();
            for (LogRecord logRecord : site.getLogRecords()) {
                LogRecordService.Companion.deleteLogRecord(this, logRecord.getId());
            }
            site.resetTroubles();
            for (Trouble trouble : site.getTroubles()) {
                TroubleService.Companion.deleteTrouble(this, trouble.getId());
            }
            site.resetMessages();
            for (Message message : site.getMessages()) {
                MessageRepository.Companion.deleteMessage(this, message.getId());
            }
            // Shortcuts and the site row go last, and renumbering runs after the delete so it
            // works over the remaining sites.
            ShortcutHelper.Companion.removeSiteShortcuts(this, site.getId());
            SiteRepository.Companion.deleteSite(this, site.getId());
            SiteRepository.Companion.renumberSites(this);
        }
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        // Refreshes the list on the UI thread. When refreshList returns 0, backFromSettings
        // rebuilds the list screen.
        runOnUiThread(() -> refreshAfterRemoval());
    }

    /**
     * Executor job that ends a live session. It disconnects only when the session id is positive,
     * then drops the singleton and the local handle. The one-second sleep keeps the single thread
     * busy, so any job queued behind it waits. shutdownInProgress covers that whole window.
     */
    private void shutdownConnection() {
        if (!shutdownInProgress) {
            shutdownInProgress = true;
            if (panelConnection == null) {
                panelConnection = PanelController.getInstance();
            }
            if (PanelController.getSessionId() > 0) {
                panelConnection.disconnect(this);
            }
            // The singleton is cleared before the wait, so a connection started in that second
            // (a shortcut tapped on the home list) keeps its controller.
            PanelController.clearInstance();
            panelConnection = null;
            try {
                // An interrupt from shutdownNow ends the wait early.
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
            }
            shutdownInProgress = false;
        }
    }

    /**
     * shutdownNow interrupts the running job and drops any queued ones, so a connection step in
     * flight is abandoned. The new executor accepts work at once, and nothing waits for the old
     * thread to end.
     */
    private void recreateExecutor() {
        executor.shutdownNow();
        executor = null;
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Three cases. A pending push refresh makes this call skip once. A live session (id above 0)
     * gets a new executor, unless a shutdown is already sleeping on the current one, and then a
     * queued shutdownConnection. With no session but a connect under way, the executor is replaced
     * to abort the work and the controller's connection is closed directly.
     */
    private void disconnectSite() {
        if (skipNextReconnect) {
            skipNextReconnect = false;
        } else if (PanelController.getSessionId() > 0) {
            if (!shutdownInProgress) {
                recreateExecutor();
            }
            if (executor != null && !executor.isShutdown()) {
                executor.submit(this::shutdownConnection);
            }
        } else if (operationInProgress) {
            recreateExecutor();
            if (panelConnection == null) {
                panelConnection = PanelController.getInstance();
            }
            panelConnection.closeConnection();
        }
    }

    /**
     * Marks a user cancel, then stops a session that exists or a controller that was handed out.
     * The controller is fetched again from the singleton before stopSession, and disconnectSite
     * tears the session down. The selection and the busy flag are cleared in every case.
     */
    private void cancelConnection() {
        userCancelled = true;
        if (PanelController.getSessionId() != 0 || panelConnection != null) {
            (panelConnection = PanelController.getInstance()).stopSession();
            disconnectSite();
        }
        operationInProgress = false;
        currentSite = null;
    }

    /**
     * Back stack listener. An empty stack means the list: the session ends and the site is
     * forgotten, unless a shortcut connect is under way, and the drawer is closed and locked. A
     * settings fragment still found by tag only sets settingsPending. A lost session after history
     * or messages returns to the list. Otherwise the drawer highlight follows the top screen,
     * using the positions of onNavigationDrawerItemSelected.
     */
    private void syncDrawerWithBackStack() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if (!connectFromShortcut && PanelController.getSessionId() > 0) {
                panelConnection = PanelController.getInstance();
                disconnectSite();
            }
            if (navigationDrawer.isDrawerOpen()) {
                drawerLayout.closeDrawers();
            }
            // Locked closed, so the drawer cannot be swiped open on the home list.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            if (!connectFromShortcut) {
                currentSite = null;
            }
            // settingsPending here means the stack emptied after settings, so a new list is
            // committed in the foreground. The flag itself is left set.
            if (settingsPending && isForeground) {
                getSupportFragmentManager().beginTransaction().replace(R.id.container, SitesHomeFragment.newInstance(), "SitesHome Fragment").commit();
            }
        } else if (getSupportFragmentManager().findFragmentByTag("SiteSettings Fragment") != null) {
            settingsPending = true;
        } else if (panelConnection != null && PanelController.getSessionId() <= 0 && historyPending) {
            // Reached when panelConnection is set but the session id is 0 or less after history or
            // messages was opened, so the site screens are dropped.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, SitesHomeFragment.newInstance(), "SitesHome Fragment").commit();
            currentSite = null;
        } else {
            Fragment topFragment = getTopFragment();
            if (topFragment != null && topFragment.getTag() != null) {
                String tag = topFragment.getTag();
                // Tags not listed here, such as help or site shortcuts, leave the highlight as it
                // was.
                switch (tag) {
                    case "Zones Fragment":
                        navigationDrawer.setSelectedItem(1);
                        break;
                    case "Areas Fragment":
                        navigationDrawer.setSelectedItem(0);
                        break;
                    case "Doors Fragment":
                        navigationDrawer.setSelectedItem(3);
                        break;
                    case "System Information Fragment":
                        navigationDrawer.setSelectedItem(7);
                        break;
                    case "History Fragment":
                        navigationDrawer.setSelectedItem(5);
                        break;
                    case "Messages Fragment":
                        navigationDrawer.setSelectedItem(6);
                        break;
                    case "Outputs Fragment":
                        navigationDrawer.setSelectedItem(2);
                        break;
                    case "Troubles Fragment":
                        navigationDrawer.setSelectedItem(4);
                        break;
                    case "Installer Info Fragment":
                        navigationDrawer.setSelectedItem(8);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reached on the third wrong admin code. The prompt closes and the shared counter restarts, so
     * the next prompt allows three more tries.
     */
    private void onServerCodeLocked(DialogInterface dialogInterface) {
        dialogInterface.dismiss();
        pinAttempts = 0;
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            keyboardVisible = false;
        }
    }

    /**
     * Installed when the dialog shows, because getButton returns null before then. Replacing the
     * button listeners keeps the dialog open after a wrong code.
     */
    private void bindAdminPinButtons(AlertDialog dialog, EditText editText, DialogInterface dialogInterface) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> checkServerCode(editText, dialogInterface, view));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(view -> onServerCodeCancel(dialogInterface, view));
    }

    /**
     * Compares the entry with a fixed admin code. A match closes the prompt, hides the keyboard
     * and shows the server picker in place of the web view, wiring each server button. A mismatch
     * counts an attempt, and from the third the prompt is closed. Example: three wrong entries
     * bring pinAttempts to 3 and close the dialog. recordFailedAttempt also raises a selected
     * site's in-memory failure count, which this path never saves.
     */
    private void checkServerCode(EditText editText, DialogInterface dialogInterface, View view) {
        boolean wrongCode;
        if (editText.getText().toString().equals("0000")) {
            wrongCode = false;
        } else {
            recordFailedAttempt();
            wrongCode = true;
        }
        if (!wrongCode) {
            if (isForeground) {
                dialogInterface.dismiss();
                pinAttempts = 0;
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    keyboardVisible = false;
                }
                RelativeLayout relativeLayout = findViewById(R.id.serverSelection);
                Button prodAuButton = findViewById(R.id.myalarmProdAU);
                Button prodEuButton = findViewById(R.id.myalarmProdEU);
                Button testButton = findViewById(R.id.myalarmTest);
                Button testEuButton = findViewById(R.id.myalarmTestEU);
                Button cancelButton = findViewById(R.id.serverSelectCancel);
                // Each button is wired only when both it and the picker layout exist in the
                // current view.
                if (prodAuButton != null && relativeLayout != null) {
                    prodAuButton.setOnClickListener(view2 -> selectMyalarmProdAU(relativeLayout, view2));
                }
                if (prodEuButton != null && relativeLayout != null) {
                    prodEuButton.setOnClickListener(view2 -> selectMyalarmProdEU(relativeLayout, view2));
                }
                if (testButton != null && relativeLayout != null) {
                    testButton.setOnClickListener(view2 -> selectMyalarmTest(relativeLayout, view2));
                }
                if (testEuButton != null && relativeLayout != null) {
                    testEuButton.setOnClickListener(view2 -> selectMyalarmTestEU(relativeLayout, view2));
                }
                if (cancelButton != null && relativeLayout != null) {
                    cancelButton.setOnClickListener(view2 -> hideServerSelection(relativeLayout, view2));
                }
                if (relativeLayout != null) {
                    relativeLayout.setVisibility(View.VISIBLE);
                    WebView webView = findViewById(R.id.webView);
                    if (webView != null) {
                        webView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (pinAttempts >= 3) {
            runOnUiThread(() -> onServerCodeLocked(dialogInterface));
        }
    }

    /**
     * Cancel closes the prompt and hides the keyboard without touching the attempt count.
     */
    private void onServerCodeCancel(DialogInterface dialogInterface, View view) {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            keyboardVisible = false;
        }
        runOnUiThread(dialogInterface::dismiss);
    }

    /**
     * Auto-connect broadcast handler. It acts only in the foreground, never while a
     * notification-selected site is being shown, and only when the controller has no panel or no
     * live session. autoConnectPending keeps a second broadcast from queueing another scan before
     * the first scan ends.
     */
    private void onAutoConnect() {
        if (isForeground && (currentSite == null || !siteFromIntent)) {
            if (panelConnection == null) {
                panelConnection = PanelController.getInstance();
            }
            if (panelConnection.panel == null || PanelController.getSessionId() <= 0) {
                if (!autoConnectPending) {
                    autoConnectPending = true;
                    if (executor != null && !executor.isShutdown()) {
                        executor.submit(this::autoConnectToSite);
                    }
                }
            }
        }
    }

    /**
     * Executor job. It loads all sites and reads the SSID non-silently, which may open the
     * location rationale. If a rationale is pending, the attempt is abandoned through
     * userCancelled. Otherwise each site with auto-connect on whose stored local SSID equals the
     * current one gets a connect posted to the UI thread; when several match, each is posted in
     * list order.
     */
    private void autoConnectToSite() {
        List<SyncEntry> sites = SiteRepository.Companion.loadAllSites(this);
        String currentSsid = getCurrentSsid(Boolean.FALSE);
        if (locationPermissionPending) {
            userCancelled = true;
        } else if (!currentSsid.equals("")) {
            for (SyncEntry site : sites) {
                if (site.getAutoConnect() && site.getLocalSsid() != null && site.getLocalSsid().equals(currentSsid)) {
                    runOnUiThread(() -> connectSelectedSite(site));
                }
            }
        }
        // This auto-connect is over; a connect posted above marks its own check.
        autoConnectPending = false;
    }

    /**
     * Executor job behind connectCurrentSite. After the reachability probe, a site whose device
     * index equals NOT_REGISTERED's code is handed to registration. A registered site goes to
     * connectToBestSite. On success the site is reloaded, its push registration refreshed on a
     * separate thread, and the flow continues with authentication when the site requires it, or
     * straight to runSyncIfEnabled. A failed connect shows the unavailable alert and stays on the
     * current screen.
     */
    private void runPanelConnection(final ProgressDialog dialog) {
        if (isForeground && currentSite != null) {
            panelConnection = PanelController.getInstance();
            panelConnection.panel = currentSite;
            // The no-network alert appears only when both probes fail, so one reachable host is
            // enough to continue.
            if (panelConnection.isHostUnreachable(getApplicationContext(), "https://www.alarmportal.example/")
                    && panelConnection.isHostUnreachable(getApplicationContext(), "https://www.google.com/")) {
                runOnUiThread(() -> showNoNetworkAlert(dialog));
                operationInProgress = false;
                return;
            }
            if (currentSite != null) {
                if (currentSite.getDeviceIndex().intValue() == RegistrationStatus.NOT_REGISTERED.getCode()) {
                    // registrationPending tells the closing-connection receivers that this is
                    // a registration, so they show no failure alert.
                    registrationPending = true;
                    operationInProgress = false;
                    // registerNewSite runs on the UI thread and queues connectToPanel on the
                    // executor behind this job.
                    runOnUiThread(() -> registerNewSite());
                } else if (!userCancelled) {
                    if (panelConnection.connectToBestSite(getApplicationContext())) {
                        if (currentSite != null) {
                            // Reloaded by id so the later steps use the record as stored.
                            currentSite = SiteRepository.Companion.getSite(this, currentSite.getId());
                        } else {
                            SyncEntry panelSite = panelConnection.panel;
                            if (panelSite != null) {
                                currentSite = SiteRepository.Companion.getSite(this, panelSite.getId());
                            }
                        }
                        final SyncEntry site = currentSite;
                        if (site != null) {
                            // Runs on a plain thread, alongside the executor, so the single
                            // executor is free for the next connection steps. The result is saved
                            // on the site.
                            new Thread(() -> refreshSiteRegistration(site)).start();
                            if (currentSite != null) {
                                // Authentication, when required, calls runSyncTask itself after a
                                // correct PIN or fingerprint.
                                if (currentSite.getAlwaysRequirePIN()) {
                                    authenticateThenConnect(dialog, Boolean.TRUE);
                                } else {
                                    runOnUiThread(() -> runSyncIfEnabled(dialog));
                                }
                            } else {
                                operationInProgress = false;
                            }
                        } else {
                            operationInProgress = false;
                        }
                    } else {
                        operationInProgress = false;
                        runOnUiThread(() -> dismissAndShowUnavailable(dialog));
                    }
                } else {
                    operationInProgress = false;
                    // Cancelled before connecting: the dialog closes quietly, with no alert.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                        progressDialog = null;
                    }
                }
            }
        }
    }

    /**
     * The registration result is stored as the site's push flag and the site is saved. This runs
     * on its own thread.
     */
    private void refreshSiteRegistration(SyncEntry site) {
        site.setRegisteredOnMyalarmPns(new SiteRefresher().registerSite(this, ((IfobControl) getApplication()).getDeviceToken(), site));
        SiteRepository.Companion.saveSite(this, site);
    }

    /**
     * Last cancel check before the Wi-Fi decision is queued.
     */
    private void runSyncIfEnabled(ProgressDialog dialog) {
        if (!userCancelled) {
            runSyncTask(dialog);
        }
    }

    /**
     * Posts to the UI thread because one caller, runPanelConnection, runs on the executor.
     */
    private void authenticateThenConnect(ProgressDialog dialog, Boolean connectAfterAuth) {
        runOnUiThread(() -> authenticateUser(dialog, connectAfterAuth));
    }

    /**
     * Chooses how to confirm the user. Android 9 and later use the system biometric prompt when
     * USE_BIOMETRIC is granted. Android 6 to 8 use a custom fingerprint dialog when hardware and
     * enrolled fingers exist. Every other case, including a site without fingerprint login, goes
     * straight to the PIN prompt. On success connectAfterAuth chooses between continuing the
     * connection and opening settings. Nothing happens after a user cancel.
     */
    private void authenticateUser(final ProgressDialog dialog, final Boolean connectAfterAuth) {
        if (!userCancelled) {
            if (currentSite.getFingerprintAuthentication()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_BIOMETRIC) == PackageManager.PERMISSION_GRANTED) {
                            cancellationSignal = new CancellationSignal();
                            BiometricPrompt.Builder promptBuilder = new BiometricPrompt.Builder(this).setTitle(String.format("%s %s", getString(R.string.finger_print_authentication), currentSite.getSiteName())).setNegativeButton(getResources().getString(R.string.cancel), getMainExecutor(), (dialogInterface, which) -> onBiometricCancel(dialog, connectAfterAuth, dialogInterface, which));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                // From Android 10 the prompt can ask for an explicit confirm tap,
                                // here set from the site's confirm-state-change setting.
                                promptBuilder.setConfirmationRequired(currentSite.getConfirmStateChange());
                            }
                            promptBuilder.build().authenticate(cancellationSignal, getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                                // Any biometric error releases the scan and falls back to the PIN
                                // prompt.
                                @Override
                                public void onAuthenticationError(int errorCode, CharSequence errString) {
                                    super.onAuthenticationError(errorCode, errString);
                                    if (cancellationSignal != null) {
                                        cancellationSignal.cancel();
                                        cancellationSignal = null;
                                    }
                                    showPinEntry(dialog, connectAfterAuth);
                                }

                                // A failed read or a help message leaves the system prompt open
                                // for another try.
                                @Override
                                public void onAuthenticationFailed() {
                                    super.onAuthenticationFailed();
                                }

                                @Override
                                public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                                    super.onAuthenticationHelp(helpCode, helpString);
                                }

                                @Override
                                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult authenticationResult) {
                                    super.onAuthenticationSucceeded(authenticationResult);
                                    if (connectAfterAuth) {
                                        runSyncTask(dialog);
                                    } else {
                                        openSiteSettings();
                                    }
                                }
                            });
                            // Return skips the PIN fallback at the end of the method.
                            return;
                        }
                    } else {
                        FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
                        if (fingerprintManager != null && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints() && currentSite.getFingerprintAuthentication()) {
                            cancellationSignal = new CancellationSignal();
                            View fingerprintView = getLayoutInflater().inflate(R.layout.fingerprint_authentication_alert, null);
                            AlertDialog.Builder builder = new AlertDialog.Builder(this, getDialogTheme()).setView(fingerprintView).setPositiveButton(getResources().getString(R.string.use_pin), (dialogInterface, which) -> onFingerprintUsePin(dialog, connectAfterAuth, dialogInterface, which)).setNegativeButton(getResources().getString(R.string.cancel), (dialogInterface, which) -> cancelFingerprintPrompt(dialogInterface, which));
                            ((TextView) fingerprintView.findViewById(R.id.fingerprintText)).append(" " + currentSite.getSiteName());
                            AlertDialog fingerprintDialog = builder.create();
                            fingerprintDialog.setCanceledOnTouchOutside(false);
                            fingerprintDialog.show();
                            // No crypto object is passed, so a successful scan is not tied to any
                            // key. The null handler delivers callbacks on the main thread.
                            fingerprintManager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
                                // An error only swaps the icons and keeps the dialog up. Unlike
                                // the Android 9+ path it does not open the PIN prompt, so the
                                // dialog's Use PIN button is the way on.
                                @Override
                                public void onAuthenticationError(int errorCode, CharSequence errString) {
                                    super.onAuthenticationError(errorCode, errString);
                                    ImageView icon = fingerprintDialog.findViewById(R.id.fingerprintIcon);
                                    ImageView errorIcon = fingerprintDialog.findViewById(R.id.fingerprintErrorIcon);
                                    if (icon != null) {
                                        // The icon swap marks a failed read while the dialog
                                        // stays up for another try.
                                        icon.setVisibility(View.INVISIBLE);
                                    }
                                    if (errorIcon != null) {
                                        errorIcon.setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                public void onAuthenticationFailed() {
                                    super.onAuthenticationFailed();
                                    ImageView icon = fingerprintDialog.findViewById(R.id.fingerprintIcon);
                                    ImageView errorIcon = fingerprintDialog.findViewById(R.id.fingerprintErrorIcon);
                                    if (icon != null) {
                                        icon.setVisibility(View.INVISIBLE);
                                    }
                                    if (errorIcon != null) {
                                        errorIcon.setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult authenticationResult) {
                                    super.onAuthenticationSucceeded(authenticationResult);
                                    ImageView icon = fingerprintDialog.findViewById(R.id.fingerprintIcon);
                                    ImageView errorIcon = fingerprintDialog.findViewById(R.id.fingerprintErrorIcon);
                                    ImageView successIcon = fingerprintDialog.findViewById(R.id.fingerprintSuccessIcon);
                                    if (icon != null) {
                                        icon.setVisibility(View.INVISIBLE);
                                    }
                                    if (errorIcon != null) {
                                        errorIcon.setVisibility(View.INVISIBLE);
                                    }
                                    if (successIcon != null) {
                                        successIcon.setVisibility(View.VISIBLE);
                                    }
                                    fingerprintDialog.dismiss();
                                    if (connectAfterAuth) {
                                        runSyncTask(dialog);
                                    } else {
                                        openSiteSettings();
                                    }
                                }

                                @Override
                                public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                                    super.onAuthenticationHelp(helpCode, helpString);
                                    ImageView icon = fingerprintDialog.findViewById(R.id.fingerprintIcon);
                                    ImageView errorIcon = fingerprintDialog.findViewById(R.id.fingerprintErrorIcon);
                                    TextView textView = fingerprintView.findViewById(R.id.fingerprintText);
                                    if (icon != null) {
                                        icon.setVisibility(View.INVISIBLE);
                                    }
                                    if (errorIcon != null) {
                                        errorIcon.setVisibility(View.VISIBLE);
                                    }
                                    if (currentSite != null && textView != null) {
                                        textView.setText(String.format("%s %s\n\n%s", getResources().getString(R.string.finger_print_authentication), currentSite.getSiteName(), helpString));
                                    }
                                    // After two seconds the normal icon and title come back for
                                    // another try, if the dialog is still open.
                                    new Handler().postDelayed(() -> resetFingerprintDialog(fingerprintDialog), 2000L);
                                }
                            }, null);
                            return;
                        }
                    }
                }
            }
            showPinEntry(dialog, connectAfterAuth);
        }
    }

    /**
     * Restores the fingerprint dialog after a help message. It does nothing once the dialog has
     * closed.
     */
    private void resetFingerprintDialog(AlertDialog fingerprintDialog) {
        if (fingerprintDialog.isShowing()) {
            fingerprintDialog.findViewById(R.id.fingerprintIcon).setVisibility(View.VISIBLE);
            fingerprintDialog.findViewById(R.id.fingerprintErrorIcon).setVisibility(View.INVISIBLE);
            ((TextView) fingerprintDialog.findViewById(R.id.fingerprintText)).setText(
                    String.format("%s %s", getResources().getString(R.string.finger_print_authentication),
                            currentSite.getSiteName()));
        }
    }

    /**
     * PIN fallback for both connecting and editing settings. The progress dialog is closed first.
     * A site whose stored lockout time, in epoch milliseconds, is still ahead gets the
     * site-disabled alert instead. Otherwise a masked numeric prompt opens with the keyboard
     * forced up. OK gets no builder listener because bindPinButton installs one after show, which
     * keeps the dialog open after a wrong PIN.
     */
    private void showPinEntry(final ProgressDialog dialog, final Boolean connectAfterAuth) {
        if (isForeground) {
            runOnUiThread(() -> dismissProgress(dialog));
            SyncEntry site = currentSite;
            // Example: a lockout stored 20 000 ms after the last failure stays ahead of the
            // current date for 20 s, and until then every PIN prompt is refused.
            if (site != null && site.getUserLockedOutTil() != null && new Date(Long.parseLong(currentSite.getUserLockedOutTil())).compareTo(new Date()) > 0) {
                // FALSE keeps the current screen instead of resetting to the list.
                showSiteDisabled(Boolean.FALSE);
                operationInProgress = false;
                return;
            }
            final EditText editText = new EditText(this);
            editText.setTextColor(ContextCompat.getColor(this, R.color.white));
            editText.setHighlightColor(ContextCompat.getColor(this, R.color.white));
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            AlertDialog pinDialog = new AlertDialog.Builder(this, getDialogTheme())
                    .setTitle(getResources().getString(R.string.pin_required_title))
                    .setMessage(getResources().getString(R.string.pin_required_message))
                    .setView(editText).setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.ok), null)
                    .setNegativeButton(getResources().getString(R.string.cancel), (dialogInterface, which) -> onPinCancel(dialogInterface, which))
                    .create();
            editText.setOnEditorActionListener((textView, actionId, keyEvent) -> onPinEditorAction(pinDialog, textView, actionId, keyEvent));
            // Kept so onPause and onStop can close the prompt.
            alertDialog = pinDialog;
            pinDialog.setOnShowListener(dialogInterface -> bindPinButton(pinDialog, editText, dialog, connectAfterAuth, dialogInterface));
            runOnUiThread(() -> focusPinDialog(editText, pinDialog));
        }
    }

    /**
     * Runs when the prompt shows, once getButton no longer returns null.
     */
    private void bindPinButton(AlertDialog pinDialog, EditText editText, ProgressDialog dialog, Boolean connectAfterAuth, DialogInterface dialogInterface) {
        pinDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> validatePinEntry(editText, pinDialog, dialogInterface, dialog, connectAfterAuth, view));
    }

    /**
     * Shown from here with focus already in the field, so the forced keyboard types into it.
     */
    private void focusPinDialog(EditText editText, AlertDialog pinDialog) {
        editText.requestFocus();
        pinDialog.show();
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            keyboardVisible = true;
        }
    }

    /**
     * Checks the entry against the site's PIN. A wrong entry increments both counters, saves the
     * site and shakes the dialog. A correct entry resets both counts and any lockout, saves, hides
     * the keyboard, shows the progress dialog again and continues with the connection or settings.
     * With no site selected every entry counts as wrong without being recorded.
     */
    private void validatePinEntry(EditText editText, AlertDialog pinDialog, final DialogInterface dialogInterface, final ProgressDialog dialog, final Boolean connectAfterAuth, View view) {
        if (isForeground) {
            String enteredPin = editText.getText().toString();
            boolean wrongPin;
            SyncEntry site = currentSite;
            if (site != null) {
                if (enteredPin.equals(site.getPin())) {
                    wrongPin = false;
                } else {
                    recordFailedAttempt();
                    // Saved at once, so the count survives a cancelled prompt.
                    SiteRepository.Companion.saveSite(this, site);
                    Window window = pinDialog.getWindow();
                    if (window != null) {
                        // Shake the dialog to signal a wrong PIN
                        window.getDecorView().animate().translationX(16.0f).setInterpolator(new CycleInterpolator(7.0f));
                    }
                    wrongPin = true;
                }
            } else {
                wrongPin = true;
            }
            if (!wrongPin) {
                dialogInterface.dismiss();
                pinAttempts = 0;
                currentSite.setUserFailedPinAttempts(0);
                currentSite.setUserLockedOutTil(null);
                SiteRepository.Companion.saveSite(this, currentSite);
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    keyboardVisible = false;
                }
                if (dialog != null && !dialog.isShowing()) {
                    dialog.show();
                }
                if (connectAfterAuth) {
                    runSyncTask(dialog);
                } else {
                    openSiteSettings();
                }
            } else if (site != null && site.getUserFailedPinAttempts().intValue() % 5 == 0) {
                // Example: with 3 failures stored from earlier prompts, two more wrong entries
                // reach 5, and 5 % 5 is 0, so the lock runs. Failures 6 to 9 keep the prompt open,
                // and the 10th locks again.
                runOnUiThread(() -> onPinRetryLocked(dialogInterface));
            }
        }
    }

    /**
     * Silenced after a user cancel. It always drops the selected site. With TRUE it also commits a
     * new list and locks the drawer, without emptying the back stack.
     */
    private void showSiteDisabled(Boolean resetToHome) {
        if (userCancelled) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, getDialogTheme());
        builder.setTitle(getResources().getString(R.string.attention));
        builder.setPositiveButton(R.string.ok, (dialogInterface, which) -> dismissSiteDisabledAlert(dialogInterface, which));
        builder.setMessage(getResources().getString(R.string.site_disabled));
        builder.create().show();
        currentSite = null;
        if (resetToHome) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, SitesHomeFragment.newInstance(), "SitesHome Fragment").commit();
            invalidateOptionsMenu();
            if (drawerLayout == null) {
                drawerLayout = findViewById(R.id.drawer_layout);
            }
            if (drawerLayout != null) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }
    }

    /**
     * Same shape as showSiteDisabled, with the connection-failure and panel-unavailable texts.
     */
    private void showConnectionFailure(Boolean resetToHome) {
        if (userCancelled) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, getDialogTheme());
        builder.setTitle(getResources().getString(R.string.connection_failure));
        builder.setPositiveButton(R.string.ok, (dialogInterface, which) -> dismissFailureAlert(dialogInterface, which));
        builder.setMessage(getResources().getString(R.string.panel_unavailable));
        builder.create().show();
        currentSite = null;
        if (resetToHome) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, SitesHomeFragment.newInstance(), "SitesHome Fragment").commit();
            invalidateOptionsMenu();
            if (drawerLayout == null) {
                drawerLayout = findViewById(R.id.drawer_layout);
            }
            if (drawerLayout != null) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }
    }

    /**
     * Maps a result code to an alert: 5 panel_max_connections, 11 mobile_device_quarantined, 12
     * panel_unavailable without leaving the screen, 14 panel_interactive_service_disabled. Any
     * other code, including 1, ends the session and returns to the list with the failure alert.
     */
    private void handleConnectError(int result) {
        if (result == 5) {
            runOnUiThread(() -> showMaxConnectionsAlert());
        } else if (result == 11) {
            runOnUiThread(() -> showQuarantinedAlert());
        } else if (result == 12) {
            runOnUiThread(() -> showUnavailableNoReset());
        } else if (result == 14) {
            runOnUiThread(() -> showInteractiveDisabledAlert());
        } else {
            runOnUiThread(() -> resetAfterConnectFailure());
        }
    }

    /**
     * After a removal, refreshes the visible list. If refreshList returns 0,
     * backFromSettings(null) rebuilds the list screen. Otherwise a list found on top, or by tag
     * with an empty stack, is refreshed and put back in edit mode.
     */
    private void refreshAfterRemoval() {
        Fragment topFragment = getTopFragment();
        if (topFragment != null && topFragment.getTag() != null && topFragment.getTag().equals("SitesHome Fragment") && topFragment.isVisible()) {
            if (((SitesHomeFragment) topFragment).refreshList() == 0L) {
                backFromSettings(null);
            }
            return;
        }
        Fragment topFragment2 = getTopFragment();
        if (topFragment2 != null && topFragment2.getTag() != null && topFragment2.getTag().equals("SitesHome Fragment")) {
            SitesHomeFragment sitesHomeFragment = (SitesHomeFragment) topFragment2;
            if (sitesHomeFragment.isVisible()) {
                sitesHomeFragment.refreshList();
                sitesHomeFragment.enableEditMode();
                currentSite = null;
            }
        } else if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            SitesHomeFragment sitesHomeFragment2 = (SitesHomeFragment) getSupportFragmentManager().findFragmentByTag("SitesHome Fragment");
            if (sitesHomeFragment2 != null && sitesHomeFragment2.isVisible()) {
                sitesHomeFragment2.refreshList();
                sitesHomeFragment2.enableEditMode();
                currentSite = null;
            }
        }
    }

    /**
     * Picks the action bar menu from the screen. The site menu shows when the drawer is open or a
     * site screen is on top with a live session. Settings gets its own menu, whose QR scan item is
     * disabled and dimmed to alpha 130 of 255 while an existing site is edited. An empty, hidden
     * or untagged top gets the home menu. Help, and site screens without a session, get the
     * default menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (navigationDrawer != null) {
            if (navigationDrawer.isDrawerOpen()) {
                getMenuInflater().inflate(R.menu.site_menu, menu);
                navigationDrawer.restoreActionBar();
                return true;
            }
            Fragment topFragment = getTopFragment();
            if (topFragment == null) {
                getMenuInflater().inflate(R.menu.sites_home, menu);
                return true;
            }
            if (!topFragment.isVisible() || topFragment.getTag() == null) {
                getMenuInflater().inflate(R.menu.sites_home, menu);
                return true;
            }
            String tag = topFragment.getTag();
            if (!tag.equals("Messages Fragment") && !tag.equals("Installer Info Fragment")) {
                if (topFragment.getTag().equals("SiteSettings Fragment")) {
                    getMenuInflater().inflate(R.menu.site_settings, menu);
                    if (topFragment instanceof SiteSettingsFragment) {
                        if (((SiteSettingsFragment) topFragment).getSite() != null) {
                            // Scanning is offered only for a new site, which has no site yet.
                            menu.findItem(R.id.action_qr_code_scan).setEnabled(false);
                            menu.findItem(R.id.action_qr_code_scan).getIcon().setAlpha(130);
                        } else {
                            menu.findItem(R.id.action_qr_code_scan).setEnabled(true);
                            menu.findItem(R.id.action_qr_code_scan).getIcon().setAlpha(255);
                        }
                    }
                    return true;
                }
                if (!topFragment.getTag().equals("Help Fragment") && panelConnection != null && PanelController.getSessionId() > 0) {
                    getMenuInflater().inflate(R.menu.site_menu, menu);
                    navigationDrawer.restoreActionBar();
                    return true;
                }
            } else if (panelConnection != null && PanelController.getSessionId() > 0) {
                getMenuInflater().inflate(R.menu.site_menu, menu);
                navigationDrawer.restoreActionBar();
                return true;
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Cancel ends the session, empties the stack, shows the list, and closes and locks the
        // drawer.
        if (itemId == R.id.action_cancel_connection) {
            disconnectSite();
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, SitesHomeFragment.newInstance(), "SitesHome Fragment").commit();
            if (navigationDrawer.isDrawerOpen()) {
                drawerLayout.closeDrawers();
            }
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            currentSite = null;
            return true;
        } else if (itemId == R.id.action_add_new_site) {
            addNewSite();
            return true;
        } else if (itemId == R.id.action_save_site) {
            Fragment topFragment = getTopFragment();
            if (topFragment != null && topFragment.getTag() != null && topFragment.getTag().equals("SiteSettings Fragment")) {
                SiteSettingsFragment settingsFragment = (SiteSettingsFragment) topFragment;
                if (settingsFragment.isVisible()) {
                    if (settingsFragment.isFormValid()) {
                        saveSiteSettings(settingsFragment);
                        if (pendingSiteSettings != null) {
                            pendingSiteSettings = null;
                        }
                    } else if (isForeground) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this, getDialogTheme());
                        builder.setTitle(getResources().getString(R.string.site_settings_alert_title));
                        builder.setPositiveButton(R.string.ok, (dialogInterface, which) -> dismissSaveSettingsAlert(dialogInterface, which));
                        builder.setMessage(getResources().getString(R.string.site_settings_alert_message));
                        builder.show();
                    }
                }
            }
            return true;
        } else if (itemId == R.id.action_qr_code_scan) {
            // Falls through to the default handler after opening the scanner.
            openQrScanner();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Validates the form again because the save prompt in backFromSettings also reaches here. It
     * then queues registerPanelSettings with the showing progress dialog or a new one.
     */
    private void saveSiteSettings(final SiteSettingsFragment siteSettingsFragment) {
        if (executor != null && !executor.isShutdown()) {
            if (!siteSettingsFragment.isFormValid()) {
                if (isForeground) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, getDialogTheme());
                    builder.setTitle(getResources().getString(R.string.site_settings_alert_title));
                    builder.setPositiveButton(R.string.ok, (dialogInterface, which) -> dismissSiteSettingsAlert(dialogInterface, which));
                    builder.setMessage(getResources().getString(R.string.site_settings_alert_message));
                    builder.show();
                }
                return;
            }
            ProgressDialog current = progressDialog;
            final ProgressDialog dialog = current == null ? new ProgressDialog(this, getDialogTheme()) : current;
            executor.submit(() -> registerPanelSettings(dialog, siteSettingsFragment));
        }
    }

    /**
     * Executor job. It shows the registration progress for a new or unregistered site, saves the
     * form, then either starts registration on the UI thread or returns to the list. The second
     * check reads getSite() after saveSettings has run, where the first check allowed for a null
     * site.
     */
    private void registerPanelSettings(final ProgressDialog dialog, final SiteSettingsFragment siteSettingsFragment) {
        if (!dialog.isShowing() && (siteSettingsFragment.getSite() == null || siteSettingsFragment.getSite().getDeviceIndex().intValue() == RegistrationStatus.NOT_REGISTERED.getCode())) {
            runOnUiThread(() -> prepareRegistrationDialog(dialog));
        }
        siteSettingsFragment.saveSettings();
        if (siteSettingsFragment.getSite().getDeviceIndex().intValue() == RegistrationStatus.NOT_REGISTERED.getCode()) {
            runOnUiThread(() -> startRegistrationFromSettings(siteSettingsFragment));
            return;
        }
        runOnUiThread(() -> resetToSitesHome());
    }

    /**
     * Reports a registration code: 1 success, 4 or 6 serial or access code incorrect, anything
     * else failure. Example: code 6 shows the serial-or-code message and clears
     * operationInProgress. On success from the settings screen, OK returns to the list. Otherwise
     * the alert shows and a visible list is refreshed.
     */
    private void showRegistrationResult(int result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, getDialogTheme());
        builder.setTitle(getResources().getString(R.string.registration));
        if (result == 1) {
            builder.setMessage(getResources().getString(R.string.site_registration_success));
            Fragment topFragment = getTopFragment();
            if (topFragment != null && topFragment.getTag() != null && topFragment.getTag().equals("SiteSettings Fragment")) {
                builder.setPositiveButton(R.string.ok, (dialogInterface, which) -> resetToSitesHomeAfterRegistration(dialogInterface, which));
                builder.create().show();
                return;
            }
            builder.setPositiveButton(R.string.ok, (dialogInterface, which) -> dismissRegistrationSuccess(dialogInterface, which));
        } else if (result != 4 && result != 6) {
            builder.setMessage(getResources().getString(R.string.site_registration_failed));
            operationInProgress = false;
        } else {
            builder.setMessage(getResources().getString(R.string.site_registration_serial_or_code_incorrect));
            operationInProgress = false;
        }
        builder.setPositiveButton(R.string.ok, (dialogInterface, which) -> dismissRegistrationFailure(dialogInterface, which));
        builder.create().show();
        Fragment topFragment3 = getTopFragment();
        if (topFragment3 != null && topFragment3.getTag() != null && topFragment3.getTag().equals("SitesHome Fragment")) {
            SitesHomeFragment fragment = (SitesHomeFragment) topFragment3;
            if (fragment.isVisible()) {
                fragment.refreshList();
                currentSite = null;
            }
        } else if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            SitesHomeFragment fragment = (SitesHomeFragment) getSupportFragmentManager().findFragmentByTag("SitesHome Fragment");
            if (fragment != null && fragment.isVisible()) {
                fragment.refreshList();
                currentSite = null;
            }
        }
    }

    /**
     * popBackStack throws IllegalStateException after the state has been saved. That is ignored so
     * the list is still committed.
     */
    private void resetToSitesHomeAfterRegistration(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        try {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (IllegalStateException e) {
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.container, SitesHomeFragment.newInstance(), "SitesHome Fragment").commit();
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    // Returns the connected Wi-Fi SSID, or "" when it is unknown or location permission is missing
    private String getCurrentSsid(Boolean silent) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                String ssid = connectionInfo.getSSID();
                // Example: in the COMPLETED state the SSID is returned as reported. In any other
                // state a real SSID yields an empty string. An empty or "<unknown ssid>" value is
                // returned unchanged whatever the state, so callers also compare against the
                // unknown marker.
                if (connectionInfo.getSupplicantState() != SupplicantState.COMPLETED && !ssid.isEmpty() && !ssid.equals("<unknown ssid>")) {
                    return "";
                }
                return ssid;
            }
        } else if (!silent && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Without permission and with silent FALSE, the rationale path marks the request
            // pending and keeps the site through the coming resume. Otherwise the system request
            // opens with code 1. Either way this call returns an empty string.
            locationPermissionPending = true;
            keepSiteOnResume = true;
            runOnUiThread(() -> showLocationRationale());
        } else if (!silent) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
        return "";
    }

    /**
     * OK on the rationale makes the actual request with code 1.
     */
    private void showLocationRationale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, getDialogTheme());
        builder.setTitle(getResources().getString(R.string.attention));
        builder.setPositiveButton(R.string.ok, (dialogInterface, which) -> requestLocationPermission(dialogInterface, which));
        builder.setMessage(getResources().getString(R.string.location_permission_required_explanation));
        builder.show();
    }

    private void requestLocationPermission(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
    }

    /**
     * A granted location request only re-reads the SSID. It does not restart a connection that an
     * earlier pending request abandoned.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 is the location request and code 2 starts the QR scanner through a local
        // broadcast. locationPermissionPending clears whatever the outcome.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 1) {
                getCurrentSsid(Boolean.FALSE);
            } else if (requestCode == 2) {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("startQrCodeScanner"));
            }
        }
        locationPermissionPending = false;
    }

    /**
     * Sets the server the connection singleton uses for serverIndex and hides the picker.
     */
    private void selectMyalarmProdAU(RelativeLayout relativeLayout, View view) {
        this.panelConnection = PanelController.getInstance();
        this.panelConnection.serverIndex = ServerEnvironment.MYALARM_PROD_AU.getCode();
        relativeLayout.setVisibility(View.GONE);
    }

    /**
     * Same as selectMyalarmProdAU, with the MYALARM_PROD_EU server.
     */
    private void selectMyalarmProdEU(RelativeLayout relativeLayout, View view) {
        this.panelConnection = PanelController.getInstance();
        this.panelConnection.serverIndex = ServerEnvironment.MYALARM_PROD_EU.getCode();
        relativeLayout.setVisibility(View.GONE);
    }

    /**
     * Same as selectMyalarmProdAU, with the MYALARM_TEST server.
     */
    private void selectMyalarmTest(RelativeLayout relativeLayout, View view) {
        this.panelConnection = PanelController.getInstance();
        this.panelConnection.serverIndex = ServerEnvironment.MYALARM_TEST.getCode();
        relativeLayout.setVisibility(View.GONE);
    }

    /**
     * Same as selectMyalarmProdAU, with the MYALARM_TEST_EU server.
     */
    private void selectMyalarmTestEU(RelativeLayout relativeLayout, View view) {
        this.panelConnection = PanelController.getInstance();
        this.panelConnection.serverIndex = ServerEnvironment.MYALARM_TEST_EU.getCode();
        relativeLayout.setVisibility(View.GONE);
    }

    /**
     * Cancel in the server picker hides it and leaves serverIndex unchanged.
     */
    private static void hideServerSelection(RelativeLayout relativeLayout, View view) {
        relativeLayout.setVisibility(View.GONE);
    }

    @Override
    public void onBarcodeDetected(Barcode barcode) {
        // Only QR codes are handled. The raw value is parsed as a URI, the serial is read from SN
        // and the access code from AC, and a missing parameter arrives as null.
        if (barcode.format == Barcode.QR_CODE) {
            Uri uri = Uri.parse(barcode.rawValue);
            String serial = uri.getQueryParameter("SN");
            String accessCode = uri.getQueryParameter("AC");
            runOnUiThread(() -> applyQrCodeSettings(serial, accessCode));
        }
    }

    /**
     * Acts only when the scanner is the top screen. The settings fragment under it receives the
     * scanned serial and access code, then popBackStackImmediate removes the scanner at once, so
     * settings is back on top before the menu is rebuilt.
     */
    private void applyQrCodeSettings(String serial, String accessCode) {
        currentSite = null;
        if (getTopFragment().getClass() == QrScannerFragment.class) {
            Fragment taggedFragment = getSupportFragmentManager().findFragmentByTag("SiteSettings Fragment");
            SiteSettingsFragment settingsFragment = taggedFragment.getClass() == SiteSettingsFragment.class ? (SiteSettingsFragment) taggedFragment : SiteSettingsFragment.newInstance();
            // currentSite was just nulled, so the settings screen is treated as a new site.
            settingsFragment.setSite(currentSite);
            settingsFragment.setPendingCredentials(serial, accessCode);
            getSupportFragmentManager().popBackStackImmediate();
            invalidateOptionsMenu();
        }
    }

    private void dismissProgressDialog(ProgressDialog dialog) {
        if (dialog.isShowing()) {
            dialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Ping failed for a site without remote access. It closes the progress, ends the operation and
     * shows the outside-local-Wi-Fi alert. It does nothing if the dialog had already closed.
     */
    private void endConnectWhenUnreachable(ProgressDialog dialog) {
        if (currentSite != null && dialog.isShowing()) {
            dialog.dismiss();
            progressDialog = null;
            operationInProgress = false;
            showOutsideWifiAlert();
        }
    }

    /**
     * Example: after onStart handles a restart it sets suppressRestart, so the next
     * setAutoRestart(true) only clears suppressRestart, and the call after that sets
     * restartPending again.
     */
    public void setAutoRestart(boolean restart) {
        if (!suppressRestart) {
            restartPending = restart;
        } else {
            suppressRestart = false;
        }
    }

    /**
     * Posted by onStart after a restart. It clears restartPending so the reset runs once, commits
     * a new list, closes and locks the drawer and drops the site.
     */
    private void resetOnStart() {
        restartPending = false;
        getSupportFragmentManager().beginTransaction().replace(R.id.container, SitesHomeFragment.newInstance(), "SitesHome Fragment").commit();
        invalidateOptionsMenu();
        if (navigationDrawer != null) {
            if (navigationDrawer.isDrawerOpen()) {
                drawerLayout.closeDrawers();
            }
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        currentSite = null;
    }

    /**
     * True in the foreground with no session id. openSiteMessages then cancels any leftover
     * connection state before switching site.
     */
    private boolean shouldResetSession() {
        return isForeground && PanelController.getSessionId() == 0;
    }

    /**
     * Sets up notification channels, reads a notification or deep-link intent, registers the local
     * broadcast receivers that onDestroy removes, resets the shared flags, creates the executor
     * and builds the layout. Intent handling runs before setUpLayout because setUpLayout uses the
     * selected site or pending settings screen it may leave behind.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The app cannot change an existing channel's sound or vibration, so these settings
            // live under new ids and the three older ids are deleted below.
            NotificationChannel notificationChannel = new NotificationChannel("ifob_control_alerts_2", "Panel Events", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(ContextCompat.getColor(this, R.color.notificationOrange));
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{0L, 150L, 40L, 150L});
            notificationChannel.setSound(Uri.parse("android.resource" + File.pathSeparator + File.separator + File.separator + getPackageName() + File.separator + "raw" + File.separator + "short_tone"), new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).build());
            NotificationChannel alarmNotificationChannel = new NotificationChannel("ifob_control_alarm_alerts_2", "Panel Alarm Events", NotificationManager.IMPORTANCE_HIGH);
            alarmNotificationChannel.enableLights(true);
            alarmNotificationChannel.setLightColor(ContextCompat.getColor(this, R.color.notificationOrange));
            alarmNotificationChannel.enableVibration(true);
            // No initial delay, then 35 pulses of 700 ms each followed by a 150 ms pause: 35 × 850
            // ms = 29 750 ms, just under thirty seconds.
            alarmNotificationChannel.setVibrationPattern(new long[]{0L, 700L, 150L, 700L, 150L, 700L, 150L, 700L, 150L, 700L, 150L,
                    700L, 150L, 700L, 150L, 700L, 150L, 700L, 150L, 700L, 150L, 700L, 150L, 700L, 150L, 700L, 150L,
                    700L, 150L, 700L, 150L, 700L, 150L, 700L, 150L, 700L, 150L, 700L, 150L, 700L, 150L, 700L, 150L,
                    700L, 150L, 700L, 150L, 700L, 150L, 700L, 150L, 700L, 150L, 700L, 150L, 700L, 150L, 700L, 150L,
                    700L, 150L, 700L, 150L, 700L, 150L, 700L, 150L, 700L, 150L, 700L, 150L});
            // Same URI form, for raw/thirty_sec. This channel plays with alarm audio attributes.
            alarmNotificationChannel.setSound(Uri.parse("android.resource" + File.pathSeparator + File.separator + File.separator + getPackageName() + File.separator + "raw" + File.separator + "thirty_sec"), new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_ALARM).build());
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
                notificationManager.createNotificationChannel(alarmNotificationChannel);
                notificationManager.deleteNotificationChannel("ifob_control_alerts");
                notificationManager.deleteNotificationChannel("ifob_control_multi_site_alerts");
                notificationManager.deleteNotificationChannel("ifob_control_alarm_alerts");
            }
        }
        adminTapCount = 0;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        Intent intent = getIntent();
        String action = intent.getAction();
        try {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // A notification tap carries serial, deviceIndex and siteName, with "|_|" in the
                // name turned into a space. A missing name throws NullPointerException here, which
                // is ignored, so the list opens as usual.
                if (extras.containsKey("siteNotification")) {
                    Bundle notification = extras.getBundle("siteNotification");
                    if (notification != null) {
                        try {
                            // isForeground is still false on a new instance, so
                            // openMessagesFragment does nothing yet. The site and siteFromIntent
                            // stay set, and onStart opens the messages screen.
                            openSiteMessages(notification.getString("serial"), notification.getString("deviceIndex"), notification.getString("siteName").replace("|_|", " "));
                        } catch (NullPointerException e) {
                        }
                    }
                }
            } else if (action != null && action.equals("android.intent.action.VIEW")) {
                // A deep link is read only when the intent has no extras. Its SN and AC parameters
                // prefill a new-site settings screen that setUpLayout opens.
                Uri data = intent.getData();
                if (data != null) {
                    String serial = data.getQueryParameter("SN");
                    String accessCode = data.getQueryParameter("AC");
                    currentSite = null;
                    SiteSettingsFragment settingsFragment = SiteSettingsFragment.newInstance();
                    settingsFragment.setSite(currentSite);
                    settingsFragment.setPendingCredentials(serial, accessCode);
                    pendingSettingsFragment = settingsFragment;
                }
            }
        } catch (Exception e) {
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(closingConnectionReceiver, new IntentFilter("closingConnection"));
        LocalBroadcastManager.getInstance(this).registerReceiver(closingFragmentReceiver, new IntentFilter("closingConnectionFromFragment"));
        LocalBroadcastManager.getInstance(this).registerReceiver(autoConnectReceiver, new IntentFilter("autoConnect"));
        LocalBroadcastManager.getInstance(this).registerReceiver(pushOpenedReceiver, new IntentFilter("newPushMessageOpened"));
        LocalBroadcastManager.getInstance(this).registerReceiver(newPushReceiver, new IntentFilter("newPushMessage"));
        LocalBroadcastManager.getInstance(this).registerReceiver(failedAuthReceiver, new IntentFilter("failedAuthForQuickShortcuts"));
        LocalBroadcastManager.getInstance(this).registerReceiver(shortcutConnectReceiver, new IntentFilter("connectToSiteFromSiteShortcuts"));
        // Static flags can carry over from an earlier instance, so they are reset here.
        // currentSite is kept only for a notification-selected site.
        autoConnectPending = false;
        operationInProgress = false;
        executor = Executors.newSingleThreadExecutor();
        if (currentSite != null && !siteFromIntent) {
            currentSite = null;
        }
        setUpLayout(this);
    }

    /**
     * Inflates the drawer layout and makes the site list the container's base screen, committed
     * without addToBackStack. It installs the back stack listener, sets the custom action bar and
     * locks the drawer. Then it opens a notification's messages screen or a deep link's settings
     * screen, and clears the settings screen after use so it opens once.
     */
    private void setUpLayout(AppCompatActivity activity) {
        if (isForeground) {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        activity.setContentView(R.layout.activity_sites_home);
        navigationDrawer = (NavigationDrawerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        drawerLayout = activity.findViewById(R.id.drawer_layout);
        navigationDrawer.setUp(R.id.navigation_drawer, drawerLayout);
        activity.getWindow().setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.black_mesh_background, getTheme()));
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, SitesHomeFragment.newInstance(), "SitesHome Fragment").commit();
        activity.getSupportFragmentManager().addOnBackStackChangedListener(() -> syncDrawerWithBackStack());
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.action_bar_sites_home);
            ((TextView) actionBar.getCustomView().findViewById(R.id.pageName)).setText(getResources().getString(R.string.my_sites));
            actionBar.show();
        }
        navigationDrawer.setMenuVisibility(false);
        if (navigationDrawer != null) {
            navigationDrawer.setSelectedItem(0);
        }
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        if (currentSite != null) {
            openMessagesFragment();
        } else if (pendingSettingsFragment != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, pendingSettingsFragment, "SiteSettings Fragment").addToBackStack("SiteSettings Fragment").commit();
            invalidateOptionsMenu();
            pendingSettingsFragment = null;
        }
    }

    /**
     * Coming back to the front. Any visible top screen other than settings or the QR scanner is
     * popped, leaving the list. A pending auto restart also rebuilds the executor, cancels the
     * connection and resets the list. A notification-selected site reopens its messages screen.
     * All notifications are cleared and a resetNotificationsReceived broadcast is sent.
     */
    @Override
    protected void onStart() {
        super.onStart();
        isForeground = true;
        operationInProgress = false;
        Fragment topFragment = getTopFragment();
        if (topFragment != null && topFragment.isVisible() && topFragment.getTag() != null && !topFragment.getTag().equals("SiteSettings Fragment") && !topFragment.getTag().equals("Site Setup QR Code Reader Fragment")) {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        if (restartPending) {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            suppressRestart = true;
            shutdownInProgress = false;
            recreateExecutor();
            // cancelConnection leaves userCancelled set until the next connect path clears it.
            cancelConnection();
            runOnUiThread(() -> resetOnStart());
        }
        if (currentSite != null && findViewById(R.id.container) != null) {
            openMessagesFragment();
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("resetNotificationsReceived"));
    }

    /**
     * isForeground drops before super.onStop, so anything reacting during the stop sees the
     * background state. runOnUiThread runs the cleanup at once on this UI thread, ending the
     * session and dropping the site. Then dialogs, the forced keyboard and any fingerprint scan
     * are closed.
     */
    @Override
    protected void onStop() {
        isForeground = false;
        super.onStop();
        runOnUiThread(() -> onStopCleanup());
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        if (keyboardVisible) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                keyboardVisible = false;
            }
        }
        // CancellationSignal exists from API 16, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    /**
     * Also used by onStop. disconnectSite runs before the site is dropped.
     */
    private void onStopCleanup() {
        isForeground = false;
        disconnectSite();
        currentSite = null;
        operationInProgress = false;
    }

    /**
     * Removes the receivers registered in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closingConnectionReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closingFragmentReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(autoConnectReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushOpenedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(newPushReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(failedAuthReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(shortcutConnectReceiver);
        // Queued jobs still run, then the thread ends.
        executor.shutdown();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    /**
     * Same dialog, keyboard and fingerprint cleanup as onStop, without disconnecting. The session
     * ends on the next onResumeFragments or onStop.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isForeground = false;
        wasPaused = true;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        if (keyboardVisible) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                keyboardVisible = false;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    /**
     * Cancel on the PIN prompt ends the operation. The stored failure count stays, so later
     * prompts continue from it.
     */
    private void onPinCancel(DialogInterface dialogInterface, int which) {
        dialogInterface.cancel();
        operationInProgress = false;
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            keyboardVisible = false;
        }
    }

    /**
     * Runs each time the persisted count of wrong PINs, which carries over from earlier prompts,
     * lands on an exact multiple of five, and writes the lock.
     */
    private void onPinRetryLocked(DialogInterface dialogInterface) {
        dialogInterface.dismiss();
        operationInProgress = false;
        pinAttempts = 0;
        // Every fifth failed attempt locks the site for a growing period
        // Worked example: with 5 persisted failures the site locks for 5 / 5 * 20 s = 20 s,
        // with 10 for 40 s, with 15 for 60 s. The division is integer division and runs before
        // the multiplication by 20 000 ms.
        long lockedUntil = new Date().getTime() + currentSite.getUserFailedPinAttempts().intValue() / 5 * 20L * 1000L;
        currentSite.setUserLockedOutTil(String.format(Locale.US, "%d", Long.valueOf(lockedUntil)));
        SiteRepository.Companion.saveSite(this, currentSite);
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            keyboardVisible = false;
        }
    }

    /**
     * Shared by the admin and site PIN prompts. The session counter always rises. A selected
     * site's count rises only in memory: validatePinEntry saves it, the admin prompt does not.
     */
    private void recordFailedAttempt() {
        pinAttempts++;
        SyncEntry site = currentSite;
        if (site != null) {
            site.setUserFailedPinAttempts(site.getUserFailedPinAttempts().intValue() + 1);
        }
    }

    /**
     * Generic failure path. It ends the session first, then shows the alert and returns to the
     * list when in the foreground.
     */
    private void resetAfterConnectFailure() {
        disconnectSite();
        if (isForeground) {
            showConnectionFailure(Boolean.TRUE);
        }
    }

    /**
     * Alert for result 5. OK only closes it.
     */
    private void showMaxConnectionsAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, getDialogTheme());
        builder.setTitle(getResources().getString(R.string.attention));
        builder.setPositiveButton(R.string.ok, (dialogInterface, which) -> dismissMaxConnectionsAlert(dialogInterface, which));
        builder.setMessage(getResources().getString(R.string.panel_max_connections));
        builder.create().show();
    }

    /**
     * Alert for result 11. OK only closes it.
     */
    private void showQuarantinedAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, getDialogTheme());
        builder.setTitle(getResources().getString(R.string.attention));
        builder.setPositiveButton(R.string.ok, (dialogInterface, which) -> dismissQuarantinedAlert(dialogInterface, which));
        builder.setMessage(getResources().getString(R.string.mobile_device_quarantined));
        builder.create().show();
    }

    private void showUnavailableNoReset() {
        showConnectionFailure(Boolean.FALSE);
    }

    /**
     * Used when connectToBestSite fails. It closes the connecting dialog and shows the failure
     * without leaving the current screen.
     */
    private void dismissAndShowUnavailable(ProgressDialog dialog) {
        if (dialog.isShowing()) {
            dialog.dismiss();
            progressDialog = null;
        }
        showConnectionFailure(Boolean.FALSE);
    }

    /**
     * Alert for result 14. OK only closes it.
     */
    private void showInteractiveDisabledAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, getDialogTheme());
        builder.setTitle(getResources().getString(R.string.attention));
        builder.setPositiveButton(R.string.ok, (dialogInterface, which) -> dismissInteractiveDisabledAlert(dialogInterface, which));
        builder.setMessage(getResources().getString(R.string.panel_interactive_service_disabled));
        builder.create().show();
    }

    /**
     * Needs a selected site and the foreground. If the container view is gone, the activity is
     * recreated and nothing is committed. siteFromIntent then stays set, which keeps currentSite
     * through the new onCreate.
     */
    public void openMessagesFragment() {
        if (currentSite != null && isForeground) {
            MessagesFragment fragment = MessagesFragment.Factory.newInstance();
            fragment.setCurrentSite(currentSite);
            if (findViewById(R.id.container) == null) {
                recreate();
                return;
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, "Messages Fragment").addToBackStack("Messages Fragment").commit();
            invalidateOptionsMenu();
            siteFromIntent = false;
        }
    }

    /**
     * Finds the site named in a push and opens its messages. Lookups, in order: the original
     * serial with the trimmed device index, then the trimmed serial with index and name, then the
     * trimmed serial with index only.
     */
    private void openSiteMessages(String serial, String deviceIndex, String siteName) {
        // Example: "007" becomes "7" and "000" becomes "0". The lookahead keeps the last zero, so
        // an all-zero index is not emptied.
        deviceIndex = deviceIndex.replaceFirst("^0+(?!$)", "");
        if (shouldResetSession()) {
            restartPending = false;
            // In the foreground with no session, cancelConnection clears leftover state and the
            // old site before the lookup selects a new one.
            cancelConnection();
        }
        if ((currentSite = SiteRepository.Companion.findSiteBySerialAndDevice(getApplicationContext(), serial, deviceIndex)) == null) {
            serial = serial.replaceFirst("^0+(?!$)", "");
            currentSite = SiteRepository.Companion.findSiteBySerialDeviceName(getApplicationContext(), serial, deviceIndex, siteName);
        }
        if (currentSite == null) {
            currentSite = SiteRepository.Companion.findSiteBySerialAndDevice(getApplicationContext(), serial, deviceIndex);
        }
        // While this is set, onCreate and onResumeFragments() leave the static currentSite alone.
        // openMessagesFragment clears it once the messages screen is committed.
        siteFromIntent = true;
        openMessagesFragment();
    }

    /**
     * Returns to the list after a registered site's settings were saved. A pop refused with
     * IllegalStateException is ignored, so the list is still committed.
     */
    private void resetToSitesHome() {
        try {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (IllegalStateException e) {
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.container, SitesHomeFragment.newInstance(), "SitesHome Fragment").commit();
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Remote-access branch without auto-connect. Like its siblings, it runs the connection check
     * only while a site is selected.
     */
    private void connectRemoteSite(ProgressDialog dialog) {
        if (currentSite != null) {
            startConnectionCheck(dialog);
        }
    }

    /**
     * Auto-connect site on its stored local Wi-Fi. Same check as the other branches.
     */
    private void connectAtMatchingNetwork(ProgressDialog dialog) {
        if (currentSite != null) {
            startConnectionCheck(dialog);
        }
    }

    /**
     * Auto-connect site on another or unknown network. Same check as the other branches.
     */
    private void connectAtOtherNetwork(ProgressDialog dialog) {
        if (currentSite != null) {
            startConnectionCheck(dialog);
        }
    }

    /**
     * Registration proceeds only in the foreground and without a cancel.
     */
    private void registerNewSite() {
        if (isForeground && !userCancelled) {
            connectToSite(currentSite);
        }
    }

    /**
     * Queues checkSiteConnection behind any running job. It is called after a successful PIN or
     * fingerprint, or directly when the site needs neither.
     */
    private void runSyncTask(final ProgressDialog dialog) {
        if (executor != null && !executor.isShutdown()) {
            executor.submit(() -> {
                checkSiteConnection(dialog);
            });
        }
    }

    /**
     * Queues runConnectionCheck. Each Wi-Fi branch helper ends here.
     */
    private void startConnectionCheck(final ProgressDialog dialog) {
        if (executor != null && !executor.isShutdown()) {
            executor.submit(() -> {
                runConnectionCheck(dialog);
            });
        }
    }

    /**
     * Executor step choosing the Wi-Fi branch. Remote-access sites with auto-connect branch on the
     * SSID: matching, unrecorded (ask to store it) or other; without auto-connect they connect
     * directly. All these end in runConnectionCheck. Other sites must answer pingPanel first: an
     * auto-connect site with no local SSID asks to store one, others connect, and a failed ping
     * shows the outside-Wi-Fi alert.
     */
    private void checkSiteConnection(ProgressDialog dialog) {
        connectFromShortcut = false;
        if (currentSite.getRemoteAccess()) {
            if (panelConnection == null) {
                panelConnection = PanelController.getInstance();
            }
            if (currentSite.getAutoConnect()) {
                String currentSsid = getCurrentSsid(Boolean.TRUE);
                if (locationPermissionPending) {
                    userCancelled = true;
                    return;
                }
                if (currentSite.getLocalSsid() != null && currentSite.getLocalSsid().equals(currentSsid)) {
                    runOnUiThread(() -> connectAtMatchingNetwork(dialog));
                } else if (currentSite.getLocalSsid() == null && !currentSsid.isEmpty() && !currentSsid.equals("<unknown ssid>")) {
                    // Example: no stored local SSID and a known current SSID ask whether this
                    // network is the site's local one. An empty or "<unknown ssid>" value goes to
                    // the other-network branch instead.
                    runOnUiThread(() -> showLocalWifiPrompt(dialog));
                } else {
                    runOnUiThread(() -> connectAtOtherNetwork(dialog));
                }
            } else {
                runOnUiThread(() -> connectRemoteSite(dialog));
            }
        } else if (panelConnection.pingPanel()) {
            String currentSsid = getCurrentSsid(Boolean.TRUE);
            if (locationPermissionPending) {
                userCancelled = true;
                return;
            }
            // operationInProgress is cleared before the prompt, while the matching and other-Wi-Fi
            // branches leave it set.
            if (currentSite.getAutoConnect() && currentSite.getLocalSsid() == null) {
                operationInProgress = false;
                runOnUiThread(() -> showLocalWifiForNewSite(dialog));
            } else if (currentSite.getLocalSsid() != null && !currentSsid.equals("") && currentSite.getLocalSsid().equals(currentSsid)) {
                runOnUiThread(() -> connectAtSameWifi(dialog));
            } else {
                runOnUiThread(() -> connectAtOtherWifi(dialog));
            }
        } else {
            runOnUiThread(() -> endConnectWhenUnreachable(dialog));
        }
    }

    /**
     * Refreshes the list when it is visible in the foreground. With an empty back stack it finds
     * the list by its tag.
     */
    public void refreshSitesHome() {
        if (isForeground) {
            Fragment topFragment = getTopFragment();
            if (topFragment == null) {
                FragmentManager supportFragmentManager = getSupportFragmentManager();
                if (supportFragmentManager != null) {
                    topFragment = supportFragmentManager.findFragmentByTag("SitesHome Fragment");
                }
            }
            if (topFragment != null && topFragment.getTag() != null && topFragment.getTag().equals("SitesHome Fragment") && topFragment.isVisible()) {
                SitesHomeFragment fragment = (SitesHomeFragment) topFragment;
                runOnUiThread(() -> fragment.refreshList());
            }
        }
    }

    /**
     * These builder listeners stop mattering once bindAdminPinButtons replaces the button handlers
     * after show.
     */
    private static void dismissAdminPinOk(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    private static void dismissAdminPinCancel(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    private static void dismissOutputsRestrictedAlert(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    private static void dismissDoorsRestrictedAlert(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    private static void dismissHistoryRestrictedAlert(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    private static void dismissNoNetworkAlert(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    private static void dismissMaxConnectionsAlert(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    private static void dismissQuarantinedAlert(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    private static void dismissInteractiveDisabledAlert(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    private static boolean onPinEditorAction(AlertDialog dialog, TextView textView, int actionId, KeyEvent keyEvent) {
        // Done on the keyboard clicks the positive button, so it goes through the same validation.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            return true;
        }
        return false;
    }

    private static void dismissSiteSettingsAlert(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    private static void dismissSaveSettingsAlert(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    private static void cancelRemoveSite(DialogInterface dialogInterface, int which) {
        dialogInterface.cancel();
    }

    private static void dismissSiteDisabledAlert(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    private static void dismissFailureAlert(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    private static void dismissRegistrationSuccess(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    private static void dismissRegistrationFailure(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    private static void dismissOutsideWifiAlert(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    private static void dismissNoNetworkRetryAlert(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    /**
     * Returns the fragment of the top back stack entry, found by the entry's name as a tag. Every
     * addToBackStack here uses the fragment's tag as its name. The base list is never on the
     * stack, so an empty stack gives null.
     */
    private Fragment getTopFragment() {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        if (supportFragmentManager != null && supportFragmentManager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry topEntry = supportFragmentManager.getBackStackEntryAt(supportFragmentManager.getBackStackEntryCount() - 1);
            if (topEntry != null && topEntry.getName() != null) {
                return supportFragmentManager.findFragmentByTag(topEntry.getName());
            }
        }
        return null;
    }

    /**
     * Below API 22 this returns AlertDialog.THEME_DEVICE_DEFAULT_DARK; from API 22 on, the
     * device-default alert dialog style.
     */
    public int getDialogTheme() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            return AlertDialog.THEME_DEVICE_DEFAULT_DARK;
        }
        return android.R.style.Theme_DeviceDefault_Dialog_Alert;
    }

    /**
     * Each autoConnect broadcast triggers onAutoConnect.
     */
    private final BroadcastReceiver autoConnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onAutoConnect();
        }
    };
    /**
     * Connect request from the site shortcuts screen. connectFromShortcut is set first, so the
     * back stack change caused by the reset keeps the session and the site. The connection then
     * starts for the site selected when the shortcuts screen opened.
     */
    private final BroadcastReceiver shortcutConnectReceiver = new BroadcastReceiver() {
        private void resetToSitesHomeFragment() {
            try {
                // popBackStack throws IllegalStateException after the state has been saved. That
                // is ignored so the list is still committed.
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (IllegalStateException e) {
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.container, SitesHomeFragment.newInstance(), "SitesHome Fragment").commit();
            if (currentSite != null) {
                userCancelled = false;
                areasPending = false;
                connectCurrentSite();
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            connectFromShortcut = true;
            runOnUiThread(() -> resetToSitesHomeFragment());
        }
    };
    /**
     * Handles a closingConnection broadcast. It is ignored in the background and while a
     * connection check runs. Otherwise the session ends, and the failure alert with a return to
     * the list follows unless history or messages is visible, a registration is running or the
     * user cancelled. The flags are then cleared for the next connection.
     */
    private final BroadcastReceiver closingConnectionReceiver = new BroadcastReceiver() {
        private void showFailureAndReturnHome() {
            showConnectionFailure(Boolean.TRUE);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (isForeground && !autoConnectPending) {
                Fragment topFragment = getTopFragment();
                boolean historyVisible = topFragment != null && topFragment.getTag() != null && topFragment.getTag().equals("History Fragment") && topFragment.isVisible();
                boolean messagesVisible = topFragment != null && topFragment.getTag() != null && topFragment.getTag().equals("Messages Fragment") && topFragment.isVisible();
                disconnectSite();
                if (!historyVisible && !messagesVisible && !registrationPending && !connectCancelled) {
                    runOnUiThread(() -> showFailureAndReturnHome());
                }
                autoConnectPending = false;
                registrationPending = false;
                operationInProgress = false;
            }
        }
    };
    /**
     * Closing broadcast from a fragment. A hidden history screen on top brings the failure alert,
     * ends the session and shows the list, unless a registration or a cancel caused it. A hidden
     * messages screen on top returns to the list without an alert. A visible screen is left alone.
     */
    private final BroadcastReceiver closingFragmentReceiver = new BroadcastReceiver() {
        private void showFailureAndReset(AlertDialog dialog) {
            dialog.show();
            disconnectSite();
            currentSite = null;
            getSupportFragmentManager().beginTransaction().replace(R.id.container, SitesHomeFragment.newInstance(), "SitesHome Fragment").commit();
            invalidateOptionsMenu();
            if (drawerLayout == null) {
                drawerLayout = findViewById(R.id.drawer_layout);
            }
            if (drawerLayout != null) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }

        private void resetSitesHome() {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, SitesHomeFragment.newInstance(), "SitesHome Fragment").commit();
            invalidateOptionsMenu();
            if (drawerLayout == null) {
                drawerLayout = findViewById(R.id.drawer_layout);
            }
            if (drawerLayout != null) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (isForeground) {
                autoConnectPending = false;
                operationInProgress = false;
                Fragment topFragment = getTopFragment();
                // Only a hidden history screen counts here. A visible one keeps showing.
                if (topFragment != null && topFragment.getTag() != null && topFragment.getTag().equals("History Fragment") && !topFragment.isVisible()) {
                    if (!registrationPending && !connectCancelled) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SitesHome.this, getDialogTheme());
                        builder.setTitle(getResources().getString(R.string.connection_failure));
                        builder.setPositiveButton(R.string.ok, (dialogInterface, which) -> dialogInterface.dismiss());
                        builder.setMessage(getResources().getString(R.string.panel_unavailable));
                        AlertDialog dialog = builder.create();
                        runOnUiThread(() -> showFailureAndReset(dialog));
                    }
                    registrationPending = false;
                } else {
                    Fragment topFragment2 = getTopFragment();
                    if (topFragment2 != null && topFragment2.getTag() != null && topFragment2.getTag().equals("Messages Fragment") && !topFragment2.isVisible()) {
                        Fragment topFragment3 = getTopFragment();
                        if (topFragment3 != null && topFragment3.getTag() != null && topFragment3.getTag().equals("Messages Fragment") && !topFragment3.isVisible()) {
                            runOnUiThread(() -> resetSitesHome());
                        }
                    }
                }
            }
        }
    };
    /**
     * A failed shortcut authentication returns to a new list. A pop refused after the state was
     * saved is ignored.
     */
    private final BroadcastReceiver failedAuthReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (IllegalStateException e) {
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.container, SitesHomeFragment.newInstance(), "SitesHome Fragment").commit();
        }
    };
    private final BroadcastReceiver newPushReceiver;
    private final BroadcastReceiver pushOpenedReceiver;

    /**
     * Builds the two push receivers. The new-push receiver refreshes a visible list and sets
     * skipNextReconnect, so the next disconnectSite, for example on resume, leaves the session
     * running. The opened-push receiver reads panel_sn, device_index and site_name and opens that
     * site's messages through openSiteMessages.
     */
    public SitesHome() {
        newPushReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                skipNextReconnect = true;
                refreshSitesHome();
            }
        };
        pushOpenedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String serial = extras.getString("panel_sn");
                    String deviceIndex = extras.getString("device_index");
                    String siteName = extras.getString("site_name");
                    openSiteMessages(serial, deviceIndex, siteName);
                }
            }
        };
    }
}
