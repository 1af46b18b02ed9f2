/*
 * Backs a form for one site's panel settings: the site name, serial number, app code and PIN, four
 * switches, eight shortcut slots, and buttons that clear the Wi-Fi SSID, show installer details or
 * reset hardware information. The site being edited lives in a static field set through setSite.
 * When that field is null the form is blank, and saving creates a new site with default areas,
 * zones, outputs, doors and keypads. onCreateView captures the activity and fills the fields from
 * the site, while onStart and onResume rebind listeners without overwriting typed text and take a
 * baseline hash of the form. saveSettings writes the form into the site, stores it, retakes the
 * baseline and, for a registered site, starts a name sync on another thread.
 */
package au.com.caltezo.ifob_control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import au.com.caltezo.ifobcontrol.R;
import app.sitedata.Area;
import app.sitedata.Door;
import app.sitedata.Keypad;
import app.sitedata.Output;
import app.sitedata.Shortcut;
import app.sitedata.SyncEntry;
import app.sitedata.Zone;

/**
 * Settings screen for a single site.
 */
public class SiteSettingsFragment extends Fragment {
    /**
     * Host activity, captured in onCreateView. Every other method looks views up through it, so
     * none of them may run before the view has been created.
     */
    private Activity activity;
    /**
     * Baseline from computeSettingsHash, where ZERO means no baseline has been taken yet.
     * onCreateView, onStart and onResume take one only while it is ZERO, and resetForm ticks the
     * audio switch only then. saveSettings, and in one case confirmReset, replace it.
     */
    private BigInteger settingsHash = BigInteger.ZERO;
    /**
     * Slots for shortcut indices 1 to 8, filled by bindViews so that refreshShortcuts and
     * deleteShortcut can redraw them later. Each entry stays null until bindViews has run.
     */
    private Button shortcutButton1, shortcutButton2, shortcutButton3, shortcutButton4, shortcutButton5, shortcutButton6, shortcutButton7, shortcutButton8;
    /**
     * Credentials handed in by setPendingCredentials and written into the blank form by resetForm,
     * which empties them after use. An empty serial number means nothing is pending.
     */
    private String pendingSerialNumber = "", pendingAppCode = "";
    /**
     * Set by requestScrollToBottom and cleared by the next onStart, which then scrolls the
     * settings to the end.
     */
    private Boolean scrollToBottomPending = false;
    /**
     * Set once a hardware reset is confirmed, so a later rebind keeps the reset button greyed.
     */
    private boolean hardwareResetConfirmed = false;
    /**
     * Static, so one site is shared by every instance of this fragment and outlives any one of
     * them. Null means the form is for a new site; saveSettings puts the site it has just stored
     * here.
     */
    private static SyncEntry site = null;
    /**
     * Attaches length watchers to the serial number and app code fields; only the blank-form path
     * of onStart and onResume calls this. Each call adds one more watcher to each field. All of
     * them pick the same background for the same length, so extra watchers repeat the same result.
     */
    private void addFieldWatchers() {
        final EditText serialNumberEditText = activity.findViewById(R.id.panelSerialNumberEditText);
        final EditText appCodeEditText = activity.findViewById(R.id.panelAppCodeEditText);

        if (serialNumberEditText != null) {
            serialNumberEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int before, int count) {
                }

                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                    // Six characters is the minimum isFormValid accepts, so the background shows
                    // whether the field would pass. For example, "12345" gets the incorrect-length
                    // drawable, while "123456" or anything longer gets the correct-length one.
                    if (sequence.length() >= 6) {
                        // Devices before Jelly Bean lack View.setBackground, so the deprecated
                        // setBackgroundDrawable is used there. The same split recurs wherever a
                        // background is set.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            //noinspection deprecation
                            serialNumberEditText.setBackgroundDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.edit_text_rounded_corners_editable_correct_length, activity.getTheme()));
                        } else {
                            serialNumberEditText.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.edit_text_rounded_corners_editable_correct_length, activity.getTheme()));
                        }
                    } else {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            //noinspection deprecation
                            serialNumberEditText.setBackgroundDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.edit_text_rounded_corners_editable_incorrect_length, activity.getTheme()));
                        } else {
                            serialNumberEditText.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.edit_text_rounded_corners_editable_incorrect_length, activity.getTheme()));
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
        }

        if (appCodeEditText != null) {
            appCodeEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int before, int count) {
                }

                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                    // Same six-character rule as the serial number, applied to the app code field.
                    if (sequence.length() >= 6) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            //noinspection deprecation
                            appCodeEditText.setBackgroundDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.edit_text_rounded_corners_editable_correct_length, activity.getTheme()));
                        } else {
                            appCodeEditText.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.edit_text_rounded_corners_editable_correct_length, activity.getTheme()));
                        }
                    } else {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            //noinspection deprecation
                            appCodeEditText.setBackgroundDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.edit_text_rounded_corners_editable_incorrect_length, activity.getTheme()));
                        } else {
                            appCodeEditText.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.edit_text_rounded_corners_editable_incorrect_length, activity.getTheme()));
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
        }
    }

    /**
     * Puts a slot back to its empty look: the unused drawable, orange text, the no-shortcut label
     * and no click action. A null button is skipped, so slots not yet found by bindViews are left
     * alone.
     */
    private void resetShortcutButton(Button button) {
        if (button == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            button.setBackgroundDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.custom_settings_shortcut_button_unused, activity.getTheme()));
        } else {
            button.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.custom_settings_shortcut_button_unused, activity.getTheme()));
        }
        button.setTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.orange1));
        button.setText(activity.getResources().getString(R.string.panel_no_shortcut_button_label));
        // With no listener and no clickability, an empty slot offers no delete dialog when tapped.
        button.setOnClickListener(null);
        button.setClickable(false);
    }

    /**
     * Shows a stored shortcut on a slot and makes a tap open the delete confirmation. The first of
     * area, door or output that is set decides the label, so a shortcut that has both an area and
     * a door shows as the area.
     */
    private void setShortcutButton(final Shortcut shortcut, Button button) {
        if ((shortcut == null) || (button == null)) return;

        // The dialog text starts with the delete message and the shortcut's index. Each branch
        // below appends the device line, ending with a question mark.
        String dialogContent = activity.getResources().getString(R.string.delete_shortcut_message) + " " + shortcut.getIndex();
        String buttonLabel = null;

        if (shortcut.getArea() != null)
        {
            // Device IDs are zero-based but shown one-based, so an area ID of 2 reads as area 3.
            // The shortcut's name follows on the next line.
            buttonLabel = activity.getString(R.string.device_description_area) + " " + (shortcut.getArea().getAreaID() + 1) + System.getProperty("line.separator")
                    + shortcut.getName();

            dialogContent += System.getProperty("line.separator")
                    + activity.getString(R.string.device_description_area) + " " + (shortcut.getArea().getAreaID() + 1)
                    + " - " + shortcut.getName() + "?";
        }
        else if (shortcut.getDoor() != null)
        {
            buttonLabel = activity.getString(R.string.device_description_door) + " " + (shortcut.getDoor().getDoorID() + 1) + System.getProperty("line.separator")
                    + shortcut.getName();

            dialogContent += System.getProperty("line.separator")
                    + activity.getString(R.string.device_description_door) + " " + (shortcut.getDoor().getDoorID() + 1)
                    + " - " + shortcut.getName() + "?";
        }
        else if (shortcut.getOutput() != null)
        {
            buttonLabel = activity.getString(R.string.device_description_output) + " " + (shortcut.getOutput().getOutputID() + 1) + System.getProperty("line.separator")
                    + shortcut.getName();

            dialogContent += System.getProperty("line.separator")
                    + activity.getString(R.string.device_description_output) + " " + (shortcut.getOutput().getOutputID() + 1)
                    + " - " + shortcut.getName() + "?";
        }
        else
        {
            // Returning here leaves the slot as resetShortcutButton left it: empty and not
            // clickable.
            return; // shortcut with null area, door and output - not valid
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            button.setBackgroundDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.custom_settings_shortcut_button_used, activity.getTheme()));
        } else {
            button.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.custom_settings_shortcut_button_used, activity.getTheme()));
        }
        // Grey text on the used drawable marks a taken slot; resetShortcutButton restores the
        // orange text when the slot empties.
        button.setTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.shortcutGrey));
        button.setText(buttonLabel);
        // The lambda needs an effectively final copy of the text built up in dialogContent.
        final String fDialogContent = dialogContent;
        button.setOnClickListener(
                view -> confirmDeleteShortcut(shortcut, fDialogContent, view));
        button.setClickable(true);
    }

    /**
     * After the stored shortcut is deleted, the site's remaining shortcuts are renumbered and then
     * all eight slots are redrawn from the store. refreshShortcuts places each shortcut on the
     * slot matching its index.
     */
    private void deleteShortcut(Shortcut shortcut) {
        ShortcutHelper.Companion.deleteShortcut(activity.getApplicationContext(), shortcut);
        ShortcutHelper.Companion.renumberShortcuts(activity.getApplicationContext(), site.getId());
        refreshShortcuts();
    }

    /**
     * Digests the string's bytes in the platform default charset. Signum 1 makes the BigInteger
     * non-negative whatever the top bit is. Null is returned when the MD5 algorithm is not
     * available.
     */
    private static BigInteger md5Hash(String str) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            return new BigInteger(1, md5.digest(str.getBytes()));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * FOCUS_DOWN scrolls to the bottom of the content. onStart posts this call so it runs after
     * layout has measured the content.
     */
    private static void scrollToBottom(ScrollView scrollContainer) {
        scrollContainer.fullScroll(ScrollView.FOCUS_DOWN);
    }

    /**
     * Sends the site name through SiteRefresher with the application's token. saveSettings calls
     * this on a separate thread.
     */
    private void syncSite() {
        new SiteRefresher().updateSiteName(activity.getApplicationContext(), ((IfobControl) activity.getApplication()).getDeviceToken(), site);
    }

    /**
     * Clears the stored Wi-Fi SSID and stores the site at once, unlike the hardware reset, which
     * waits for saveSettings. setClearWifiButtonState attaches this to the clear Wi-Fi button.
     */
    private void onClearWifiClicked(Button clearWifiButton, View view)
    {
        site.setLocalSsid(null);
        setClearWifiButtonState(clearWifiButton, false);
        SiteRepository.Companion.saveSite(activity.getApplicationContext(), site);
    }

    /**
     * Touch listener for the PIN field. Every touch event, not only a tap, clears the text, so the
     * PIN is always typed afresh. performClick keeps the click reported for accessibility, and
     * returning false lets the EditText still handle the event and take focus.
     */
    private static boolean clearTextOnTouch(final EditText editText, View view, MotionEvent motionEvent)
    {
        editText.setText("");
        view.performClick();
        return false;
    }

    /**
     * Needs the host activity to be a SitesHome, or the cast fails. The dialog themes and the
     * action bar code rely on the same cast.
     */
    private void onInstallerContactClicked(View view) {
        ((SitesHome)activity).showInstallerInfo();
    }

    /**
     * Runs when the user confirms in showResetDialog. It greys the reset button, which
     * saveSettings reads as a factory reset, clears the site's six data fields in memory and
     * removes the site's shortcuts at once. newHash is taken before the greying: if the form
     * matched the baseline at that point, the baseline is retaken with the button greyed, so the
     * reset alone leaves form and baseline equal.
     */
    private void confirmReset(Button resetButton, DialogInterface dialog, int which)
    {
        BigInteger newHash = computeSettingsHash();
        setRedButtonStyle(resetButton, false);
        // Kept so that bindViews, when it runs again on start or resume, leaves the button greyed
        // instead of re-enabling it for a registered site.
        hardwareResetConfirmed = true;
        site.setDoorGroupData(null);
        site.setAreaGroupData(null);
        site.setLocalGroupData(null);
        site.setOutputGroupData(null);
        site.setPointGroupData(null);
        site.setUserGroupData(null);
        ShortcutHelper.Companion.removeSiteShortcuts(activity.getApplicationContext(), site.getId());
        if (settingsHash.equals(newHash)) {
            settingsHash = computeSettingsHash();
        }
    }

    /**
     * Cancelling leaves both the site and the reset button as they were.
     */
    private static void onCancelDialog(DialogInterface dialog, int which)
    {
        dialog.cancel();
    }

    /**
     * The dialog is not cancellable, so back or an outside tap can't close it; only Reset or No
     * can.
     */
    private void showResetDialog(final Button resetButton, View view) {
        new AlertDialog.Builder(activity, ((SitesHome)activity).getDialogTheme())
                .setTitle(activity.getApplicationContext().getResources().getString(R.string.confirm_reset_site_hardware_information_title))
                .setMessage(activity.getApplicationContext().getResources().getString(R.string.confirm_reset_site_hardware_information))
                .setCancelable(false)
                .setPositiveButton(activity.getApplicationContext().getResources().getString(R.string.reset),
                        (dialog, which) -> confirmReset(resetButton, dialog, which))
                .setNegativeButton(activity.getApplicationContext().getResources().getString(R.string.no),
                        (dialog, which) -> onCancelDialog(dialog, which)).show();
    }

    /**
     * Shows the warning for 2000 ms. The TimerTask runs on the Timer's own thread, so the view is
     * hidden through runOnUiThread. Every tap starts a new Timer, cancelled once it has run.
     */
    private void showSerialNotChangeable(View view) {
        TextView warning = activity.findViewById(R.id.serialNumberCantBeChangedTextView);
        warning.setVisibility(View.VISIBLE);

        final Timer hideWarningTimer = new Timer();
        hideWarningTimer.schedule(new TimerTask() {
            private void hideWarning() {
                TextView warning = activity.findViewById(R.id.serialNumberCantBeChangedTextView);
                // The form may have been left within the two seconds.
                if (warning == null) return;
                warning.setVisibility(View.INVISIBLE);
            }

            @Override
            public void run() {
                activity.runOnUiThread(this::hideWarning);
                // One use: the Timer's thread ends with it.
                hideWarningTimer.cancel();
            }
        }, 2000 /* delay in ms */);
    }

    /**
     * Same as showSerialNotChangeable, but for the app code warning. It is shown now and hidden
     * through the UI thread after 2000 ms by a one-shot Timer.
     */
    private void showAppCodeNotChangeable(View view) {
        TextView warning = activity.findViewById(R.id.appCodeCantBeChangedTextView);
        warning.setVisibility(View.VISIBLE);

        final Timer hideWarningTimer = new Timer();
        hideWarningTimer.schedule(new TimerTask() {
            private void hideWarning() {
                TextView warning = activity.findViewById(R.id.appCodeCantBeChangedTextView);
                // The form may have been left within the two seconds.
                if (warning == null) return;
                warning.setVisibility(View.INVISIBLE);
            }

            @Override
            public void run() {
                activity.runOnUiThread(this::hideWarning);
                // One use: the Timer's thread ends with it.
                hideWarningTimer.cancel();
            }
        }, 2000 /* delay in ms */);
    }

    private static void dismissDialog(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }

    /**
     * Yes dismisses the dialog and deletes the shortcut; No only dismisses. dialogContent is the
     * text built by setShortcutButton.
     */
    private void confirmDeleteShortcut(final Shortcut shortcut, final String dialogContent, View view) {
        new AlertDialog.Builder(activity, ((SitesHome)activity).getDialogTheme())
                .setTitle(activity.getResources().getString(R.string.delete_shortcut_title))
                .setPositiveButton(R.string.yes,
                        (dialog, which) -> onDeleteShortcutConfirmed(shortcut, dialog, which))
                .setNegativeButton(R.string.no, (dialog, which) -> dismissDialog(dialog, which))
                .setMessage(dialogContent).create().show();
    }

    /**
     * The dialog is dismissed first. deleteShortcut then redraws the slots, which also resets this
     * slot's listener.
     */
    private void onDeleteShortcutConfirmed(Shortcut shortcut, DialogInterface dialog, int which)
    {
        dialog.dismiss();
        deleteShortcut(shortcut);
    }

    /**
     * Returns a new instance of this fragment.
     */
    public static SiteSettingsFragment newInstance() {
        // Takes no arguments: the site comes from setSite, and onCreateView fills the fields only
        // if it is already set.
        return new SiteSettingsFragment();
    }

    /**
     * Sets the enabled state to match the look: orange with white text when enabled, grey with
     * lighter grey text when not.
     */
    private void setActionButtonStyle(Button button, boolean isEnabled)
    {
        button.setEnabled(isEnabled);
        if (isEnabled)
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                button.setBackgroundDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.custom_orange_button, activity.getTheme()));
            } else {
                button.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.custom_orange_button, activity.getTheme()));
            }
            button.setTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.white));
        }
        else
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                button.setBackgroundDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.custom_grey_button, activity.getTheme()));
            } else {
                button.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.custom_grey_button, activity.getTheme()));
            }
            button.setTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.greyLighter));
        }
    }

    /**
     * Changes only the text colour, the enabled state and the listener, not the background.
     * Enabling attaches onClearWifiClicked, which turns the button off again after clearing the
     * SSID; disabling drops the listener.
     */
    private void setClearWifiButtonState(Button button, boolean isEnabled)
    {
        button.setEnabled(isEnabled);
        if (isEnabled)
        {
            button.setTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.white));
            button.setOnClickListener(
                    view -> onClearWifiClicked(button, view));
        }
        else
        {
            button.setTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.greyLighter));
            button.setOnClickListener(null);
        }
    }

    /**
     * Red with white text when enabled, grey when not. The enabled state is what
     * computeSettingsHash folds in and what saveSettings reads to detect a confirmed reset.
     */
    private void setRedButtonStyle(Button button, boolean isEnabled)
    {
        button.setEnabled(isEnabled);
        if (isEnabled)
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                button.setBackgroundDrawable(ResourcesCompat.getDrawable(activity.getResources(),
                        R.drawable.custom_red_button, activity.getTheme()));
            } else {
                button.setBackground(ResourcesCompat.getDrawable(activity.getResources(),
                        R.drawable.custom_red_button, activity.getTheme()));
            }
            button.setTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.white));
        }
        else
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                button.setBackgroundDrawable(ResourcesCompat.getDrawable(activity.getResources(),
                        R.drawable.custom_grey_button, activity.getTheme()));
            } else {
                button.setBackground(ResourcesCompat.getDrawable(activity.getResources(),
                        R.drawable.custom_grey_button, activity.getTheme()));
            }
            button.setTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.greyLighter));
        }
    }

    /**
     * Looks up the views in the passed view when onCreateView calls, or in the activity when view
     * is null. When assigned is true, the site's values are copied into the fields; onStart and
     * onResume pass false so typed text survives. Listeners, button states and the shortcut slots
     * are refreshed either way. The static site must be set before this runs.
     */
    private void bindViews(boolean assigned, View view) {
        final EditText serialNumberEditText;
        final EditText appCodeEditText;
        final Button clearWifiButton;
        final Button installerContactButton;
        final Button resetHardwareButton;
        final EditText siteNameEditText, pinEditText;
        final SwitchCompat autoConnectSwitch, systemAudioSwitch, fingerprintAuthenticationSwitch, siteShortcutsSwitch;
        // The inflated view is not yet part of the activity during onCreateView, so activity
        // lookups may not find these views then.
        if (view != null) { // view passed in from onCreateView
            serialNumberEditText = view.findViewById(R.id.panelSerialNumberEditText);
            appCodeEditText = view.findViewById(R.id.panelAppCodeEditText);
            pinEditText = view.findViewById(R.id.panelUserAlarmPINeditText);
            clearWifiButton = view.findViewById(R.id.clearWifiButton);
            installerContactButton = view.findViewById(R.id.installerContactButton);
            resetHardwareButton = view.findViewById(R.id.resetPanelHardwareInformationButton);
            siteNameEditText = view.findViewById(R.id.siteNameEditText);
            autoConnectSwitch = view.findViewById(R.id.panelAutoConnectSwitch);
            systemAudioSwitch = view.findViewById(R.id.panelSystemAudioSwitch);
            fingerprintAuthenticationSwitch = view.findViewById(R.id.panelSystemFingerprintAuthenticationSwitch);
            siteShortcutsSwitch = view.findViewById(R.id.siteShortcutsSwitch);
            shortcutButton1 = view.findViewById(R.id.deleteShortcutButton1);
            shortcutButton2 = view.findViewById(R.id.deleteShortcutButton2);
            shortcutButton3 = view.findViewById(R.id.deleteShortcutButton3);
            shortcutButton4 = view.findViewById(R.id.deleteShortcutButton4);
            shortcutButton5 = view.findViewById(R.id.deleteShortcutButton5);
            shortcutButton6 = view.findViewById(R.id.deleteShortcutButton6);
            shortcutButton7 = view.findViewById(R.id.deleteShortcutButton7);
            shortcutButton8 = view.findViewById(R.id.deleteShortcutButton8);
        }
        else {
            serialNumberEditText = activity.findViewById(R.id.panelSerialNumberEditText);
            appCodeEditText = activity.findViewById(R.id.panelAppCodeEditText);
            pinEditText = activity.findViewById(R.id.panelUserAlarmPINeditText);
            clearWifiButton = activity.findViewById(R.id.clearWifiButton);
            installerContactButton = activity.findViewById(R.id.installerContactButton);
            resetHardwareButton = activity.findViewById(R.id.resetPanelHardwareInformationButton);
            siteNameEditText = activity.findViewById(R.id.siteNameEditText);
            autoConnectSwitch = activity.findViewById(R.id.panelAutoConnectSwitch);
            systemAudioSwitch = activity.findViewById(R.id.panelSystemAudioSwitch);
            fingerprintAuthenticationSwitch = activity.findViewById(R.id.panelSystemFingerprintAuthenticationSwitch);
            siteShortcutsSwitch = activity.findViewById(R.id.siteShortcutsSwitch);
            shortcutButton1 = activity.findViewById(R.id.deleteShortcutButton1);
            shortcutButton2 = activity.findViewById(R.id.deleteShortcutButton2);
            shortcutButton3 = activity.findViewById(R.id.deleteShortcutButton3);
            shortcutButton4 = activity.findViewById(R.id.deleteShortcutButton4);
            shortcutButton5 = activity.findViewById(R.id.deleteShortcutButton5);
            shortcutButton6 = activity.findViewById(R.id.deleteShortcutButton6);
            shortcutButton7 = activity.findViewById(R.id.deleteShortcutButton7);
            shortcutButton8 = activity.findViewById(R.id.deleteShortcutButton8);
        }

        // Only the onCreateView call fills the fields; the other callers keep whatever the user
        // has typed.
        if (assigned) {
            autoConnectSwitch.setChecked(site.getAutoConnect());
            pinEditText.setText(site.getPin(), TextView.BufferType.EDITABLE);
            appCodeEditText.setText(site.getAppCode(), TextView.BufferType.EDITABLE);
            serialNumberEditText.setText(site.getSerialNumber(), TextView.BufferType.EDITABLE);
            siteNameEditText.setText(site.getSiteName(), TextView.BufferType.EDITABLE);
            systemAudioSwitch.setChecked(site.getSystemAudio());
            fingerprintAuthenticationSwitch.setChecked(site.getFingerprintAuthentication());
            siteShortcutsSwitch.setChecked(site.getSiteShortcuts());
        }

        // Needs the slot fields assigned just above.
        refreshShortcuts();

        pinEditText.setOnTouchListener((view1, motionEvent) -> clearTextOnTouch(pinEditText, view1, motionEvent));
        installerContactButton.setOnClickListener(view1 -> onInstallerContactClicked(view1));
        // Tapping reset always asks for confirmation first; nothing changes until the user
        // confirms.
        resetHardwareButton.setOnClickListener(view1 -> showResetDialog(resetHardwareButton, view1));
        // The clear Wi-Fi button is enabled only while the site has a Wi-Fi SSID.
        setClearWifiButtonState(clearWifiButton, site.getLocalSsid() != null);

        // Installer contact is always enabled for an existing site; only resetForm disables it,
        // for the blank form.
        setActionButtonStyle(installerContactButton, true);
        // Enabled only for a registered site, and never again once a reset has been confirmed on
        // this fragment.
        setRedButtonStyle(resetHardwareButton, !hardwareResetConfirmed && site.getDeviceIndex() != RegistrationStatus.NOT_REGISTERED.getCode());
        // An unregistered site's serial number and app code stay editable. A registered site's are
        // locked, and a tap on them only flashes the cannot-change warning for two seconds.
        // saveSettings copies these two fields only for an unregistered site.
        if (site.getDeviceIndex() == RegistrationStatus.NOT_REGISTERED.getCode()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                serialNumberEditText.setBackgroundDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.edit_text_rounded_corners_editable, activity.getTheme()));
                appCodeEditText.setBackgroundDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.edit_text_rounded_corners_editable, activity.getTheme()));
            } else {
                serialNumberEditText.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.edit_text_rounded_corners_editable, activity.getTheme()));
                appCodeEditText.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.edit_text_rounded_corners_editable, activity.getTheme()));
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                serialNumberEditText.setBackgroundDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.edit_text_rounded_corners_fixed, activity.getTheme()));
                appCodeEditText.setBackgroundDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.edit_text_rounded_corners_fixed, activity.getTheme()));
            } else {
                serialNumberEditText.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.edit_text_rounded_corners_fixed, activity.getTheme()));
                appCodeEditText.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.edit_text_rounded_corners_fixed, activity.getTheme()));
            }

            // Not focusable means no keyboard and no typing, yet the click listeners below still
            // fire.
            serialNumberEditText.setFocusable(false);
            appCodeEditText.setFocusable(false);
            serialNumberEditText.setOnClickListener(
                    view2 -> showSerialNotChangeable(view2));
            appCodeEditText.setOnClickListener(
                    view3 -> showAppCodeNotChangeable(view3));
        }
    }

    /**
     * Sets up the blank form for a new site. The audio switch is turned on for a first baseline,
     * every action button is disabled and grey, backgrounds are reset to editable and any pending
     * credentials are written in.
     */
    private void resetForm() {
        final EditText serialNumberEditText = activity.findViewById(R.id.panelSerialNumberEditText);
        final EditText appCodeEditText = activity.findViewById(R.id.panelAppCodeEditText);
        final Button clearWifiButton = activity.findViewById(R.id.clearWifiButton);
        final Button installerContactButton = activity.findViewById(R.id.installerContactButton);
        final Button resetHardwareButton = activity.findViewById(R.id.resetPanelHardwareInformationButton);

        SwitchCompat systemAudioSwitch = activity.findViewById(R.id.panelSystemAudioSwitch); // default on, all others off
        // Only before the baseline is taken, so a later start or resume keeps the user's choice.
        if (settingsHash.equals(BigInteger.ZERO)) systemAudioSwitch.setChecked(true);

        // Clear Wi-Fi goes through two helpers: setClearWifiButtonState drops its listener, and
        // setActionButtonStyle below applies the grey background.
        setClearWifiButtonState(clearWifiButton, false);
        setActionButtonStyle(installerContactButton, false);
        setActionButtonStyle(clearWifiButton, false);
        setRedButtonStyle(resetHardwareButton, false);

        // Before Jelly Bean both fields always get the plain editable background. On newer
        // versions a field gets it only when empty, so a field with text keeps the length
        // background its watcher set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            serialNumberEditText.setBackgroundDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.edit_text_rounded_corners_editable, activity.getTheme()));
            appCodeEditText.setBackgroundDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.edit_text_rounded_corners_editable, activity.getTheme()));
        } else {
            if (serialNumberEditText.getText().toString().equals("")) {
                serialNumberEditText.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.edit_text_rounded_corners_editable, activity.getTheme()));
            }
            if (appCodeEditText.getText().toString().equals("")) {
                appCodeEditText.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.edit_text_rounded_corners_editable, activity.getTheme()));
            }
        }

        // Writing the serial number and app code fires the length watchers that addFieldWatchers
        // added just before. For example, a pending six-character serial number shows the
        // correct-length background.
        if (!"".equals(pendingSerialNumber)) {
            serialNumberEditText.setText(pendingSerialNumber);
            appCodeEditText.setText(pendingAppCode);
            // Used once, so a later start or resume keeps what the user typed since.
            pendingSerialNumber = "";
            pendingAppCode = "";
        }
    }

    /**
     * Empties all eight slots, then reads the site's shortcuts and puts each on the slot matching
     * its index. Indices outside 1 to 8 are skipped, and if two shortcuts share an index, the
     * later one in the list wins. A slot whose shortcut was removed stays empty.
     */
    private void refreshShortcuts() {
        resetShortcutButton(shortcutButton1);
        resetShortcutButton(shortcutButton2);
        resetShortcutButton(shortcutButton3);
        resetShortcutButton(shortcutButton4);
        resetShortcutButton(shortcutButton5);
        resetShortcutButton(shortcutButton6);
        resetShortcutButton(shortcutButton7);
        resetShortcutButton(shortcutButton8);

        // Reads through the static site, so the site must be set when this runs.
        final List<Shortcut> shortcuts = ShortcutHelper.Companion.getSiteShortcuts(activity.getApplicationContext(), site.getId());

        for(Shortcut shortcut : shortcuts) {
            switch (shortcut.getIndex()) {
                case 1:
                    setShortcutButton(shortcut, shortcutButton1);
                    break;
                case 2:
                    setShortcutButton(shortcut, shortcutButton2);
                    break;
                case 3:
                    setShortcutButton(shortcut, shortcutButton3);
                    break;
                case 4:
                    setShortcutButton(shortcut, shortcutButton4);
                    break;
                case 5:
                    setShortcutButton(shortcut, shortcutButton5);
                    break;
                case 6:
                    setShortcutButton(shortcut, shortcutButton6);
                    break;
                case 7:
                    setShortcutButton(shortcut, shortcutButton7);
                    break;
                case 8:
                    setShortcutButton(shortcut, shortcutButton8);
                    break;
            }
        }
    }

    @Override
    public void onResume()   {
        super.onResume();

        // Once the view exists (on a cold start, as from a setup link, isVisible() is still false:
        // no window yet), this rebinds without overwriting typed text if a site is set, or
        // sets up the blank form otherwise. The baseline is taken only while it is still ZERO, so an
        // earlier baseline survives.
        if (getView() != null) {
            if (site != null) {
                bindViews(false, null);
            } else {
                // Watchers are attached before resetForm so that credentials written there get
                // their length background straight away.
                addFieldWatchers();
                resetForm();
            }

            if (settingsHash.equals(BigInteger.ZERO)) {
                settingsHash = computeSettingsHash();
            }
        }
    }

    @Override
    public void onStart()  {
        super.onStart();

        // Asks the host to rebuild its options menu for this page.
        activity.invalidateOptionsMenu();

        // show Site Settings Title
        ActionBar actionBar = ((SitesHome) activity).getSupportActionBar();
        if (actionBar != null) {
            TextView pageName = actionBar.getCustomView().findViewById(R.id.pageName);
            pageName.setText(activity.getResources().getString(R.string.settings));
        }

        // Same rebinding and baseline rule as onResume.
        if (isVisible()) {
            if (site != null) {
                bindViews(false, null);
            } else {
                addFieldWatchers();
                resetForm();
            }

            if (settingsHash.equals(BigInteger.ZERO)) {
                settingsHash = computeSettingsHash();
            }
        }

        // The flag is consumed once. The scroll is posted so it runs after pending layout, when
        // the content height is known.
        if (scrollToBottomPending) {
            scrollToBottomPending = false;

            if (activity != null) {
                ScrollView settingsScrollContainer = activity.findViewById(R.id.settingScrollView);
                settingsScrollContainer.post(() -> scrollToBottom(settingsScrollContainer));
            }
        }
    }

    @Override
    public void onStop()   {
        super.onStop();

        // hide the soft keyboard when the fragment is stopped
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getView();
        if ((view != null) && (imm != null)) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * True only when site name, serial number, app code and PIN are all non-empty, and serial
     * number and app code are at least six characters. matches("") is true only for the empty
     * string, so a name of spaces passes. For example, serial "12345" fails and "123456" passes.
     */
    boolean isFormValid() {
        final EditText siteNameEditText = activity.findViewById(R.id.siteNameEditText);
        final EditText serialNumberEditText = activity.findViewById(R.id.panelSerialNumberEditText);
        final EditText appCodeEditText = activity.findViewById(R.id.panelAppCodeEditText);
        final EditText pinEditText = activity.findViewById(R.id.panelUserAlarmPINeditText);
        return ((!siteNameEditText.getText().toString().matches(""))
                && (!serialNumberEditText.getText().toString().matches(""))
                && (!appCodeEditText.getText().toString().matches(""))
                && (!pinEditText.getText().toString().matches(""))
                && (serialNumberEditText.getText().length() >= 6)
                && (appCodeEditText.getText().length() >= 6));
    }

    /**
     * Returns the static site, which is null while the form is for a new site.
     */
    public SyncEntry getSite() {
        return site;
    }

    /**
     * The baseline taken at creation, start, resume, save or a confirmed reset. Comparing it with
     * computeSettingsHash tells whether the form differs from that point, up to hash collisions.
     */
    BigInteger getSettingsHash() {
        return settingsHash;
    }

    /**
     * XORs the MD5 of each text field and shortcut label with the MD5 of a fixed string for each
     * switch that is on. Each of the clear Wi-Fi and reset buttons that is enabled adds its own
     * fixed string too. XOR ignores order, and a state toggled twice cancels, so flipping a switch
     * off and on again restores the original value.
     */
    BigInteger computeSettingsHash() {
        final EditText siteNameEditText = activity.findViewById(R.id.siteNameEditText);
        final EditText serialNumberEditText = activity.findViewById(R.id.panelSerialNumberEditText);
        final EditText appCodeEditText = activity.findViewById(R.id.panelAppCodeEditText);
        final EditText pinEditText = activity.findViewById(R.id.panelUserAlarmPINeditText);
        final SwitchCompat autoConnectSwitch = activity.findViewById(R.id.panelAutoConnectSwitch);
        final SwitchCompat fingerprintAuthenticationSwitch = activity.findViewById(R.id.panelSystemFingerprintAuthenticationSwitch);
        final SwitchCompat systemAudioSwitch = activity.findViewById(R.id.panelSystemAudioSwitch);
        final SwitchCompat siteShortcutsSwitch = activity.findViewById(R.id.siteShortcutsSwitch);
        final Button deleteShortCutButton1 = activity.findViewById(R.id.deleteShortcutButton1);
        final Button deleteShortCutButton2 = activity.findViewById(R.id.deleteShortcutButton2);
        final Button deleteShortCutButton3 = activity.findViewById(R.id.deleteShortcutButton3);
        final Button deleteShortCutButton4 = activity.findViewById(R.id.deleteShortcutButton4);
        final Button deleteShortCutButton5 = activity.findViewById(R.id.deleteShortcutButton5);
        final Button deleteShortCutButton6 = activity.findViewById(R.id.deleteShortcutButton6);
        final Button deleteShortCutButton7 = activity.findViewById(R.id.deleteShortcutButton7);
        final Button deleteShortCutButton8 = activity.findViewById(R.id.deleteShortcutButton8);
        final Button clearWifiButton = activity.findViewById(R.id.clearWifiButton);
        final Button resetHardwareButton = activity.findViewById(R.id.resetPanelHardwareInformationButton);
        if (siteNameEditText == null || serialNumberEditText == null || appCodeEditText == null
                || pinEditText == null || autoConnectSwitch == null || deleteShortCutButton1 == null
                || deleteShortCutButton2 == null || deleteShortCutButton3 == null || deleteShortCutButton4 == null
                || deleteShortCutButton5 == null || deleteShortCutButton6 == null || deleteShortCutButton7 == null
                || deleteShortCutButton8 == null || clearWifiButton == null || resetHardwareButton == null
                || fingerprintAuthenticationSwitch == null || systemAudioSwitch == null  || siteShortcutsSwitch == null) {
            // ZERO is the marker for "no baseline yet", so a call made before the views are in the
            // activity never becomes a baseline.
            return BigInteger.ZERO;
        }

        if (siteNameEditText.getText() == null) {
            return BigInteger.ZERO;
        }

        // The site name's digest starts the value. Without MD5 it stays null, and null is what
        // comes back.
        BigInteger combinedStringsHash = md5Hash(siteNameEditText.getText().toString());
        if (combinedStringsHash != null) {
            combinedStringsHash = combinedStringsHash.xor(md5Hash(serialNumberEditText.getText().toString()));
            combinedStringsHash = combinedStringsHash.xor(md5Hash(appCodeEditText.getText().toString()));
            combinedStringsHash = combinedStringsHash.xor(md5Hash(pinEditText.getText().toString()));
            combinedStringsHash = combinedStringsHash.xor(md5Hash(deleteShortCutButton1.getText().toString()));
            combinedStringsHash = combinedStringsHash.xor(md5Hash(deleteShortCutButton2.getText().toString()));
            combinedStringsHash = combinedStringsHash.xor(md5Hash(deleteShortCutButton3.getText().toString()));
            combinedStringsHash = combinedStringsHash.xor(md5Hash(deleteShortCutButton4.getText().toString()));
            combinedStringsHash = combinedStringsHash.xor(md5Hash(deleteShortCutButton5.getText().toString()));
            combinedStringsHash = combinedStringsHash.xor(md5Hash(deleteShortCutButton6.getText().toString()));
            combinedStringsHash = combinedStringsHash.xor(md5Hash(deleteShortCutButton7.getText().toString()));
            combinedStringsHash = combinedStringsHash.xor(md5Hash(deleteShortCutButton8.getText().toString()));
            // Each switch and button has its own constant, so, for example, auto-connect on gives
            // a different value from fingerprint on.
            if (autoConnectSwitch.isChecked()) {
                combinedStringsHash = combinedStringsHash.xor(md5Hash("0x000000FF"));
            }
            if (fingerprintAuthenticationSwitch.isChecked()) {
                combinedStringsHash = combinedStringsHash.xor(md5Hash("0x000001FF"));
            }
            if (systemAudioSwitch.isChecked()) {
                combinedStringsHash = combinedStringsHash.xor(md5Hash("0x000002FF"));
            }
            if (siteShortcutsSwitch.isChecked()) {
                combinedStringsHash = combinedStringsHash.xor(md5Hash("0x000003FF"));
            }
            if (clearWifiButton.isEnabled()) {
                combinedStringsHash = combinedStringsHash.xor(md5Hash("0x000004FF"));
            }
            if (resetHardwareButton.isEnabled()) {
                combinedStringsHash = combinedStringsHash.xor(md5Hash("0x000005FF"));
            }
        }
        return combinedStringsHash;
    }

    /**
     * Writes the form into the site, building a new SyncEntry with defaults when none is set. It
     * then adds default child records where the site has none, stores the site, makes it the
     * static site and retakes the baseline. It returns early, storing nothing, when a form view is
     * missing. A registered site's name is then synced on a background thread.
     */
    void saveSettings() {
        final EditText serialNumberEditText = activity.findViewById(R.id.panelSerialNumberEditText);
        final EditText appCodeEditText = activity.findViewById(R.id.panelAppCodeEditText);
        // Local copy: the static site stays null until the end, so checks against
        // SiteSettingsFragment.site below can still tell a new site from an existing one.
        SyncEntry site = SiteSettingsFragment.site;
        // True only for a registered site whose reset button has been greyed by confirmReset since
        // the form was bound; bindViews keeps it greyed once the reset is confirmed.
        boolean isFactoryReset = false;

        if (site != null) {
            final Button resetHardwareButton = activity.findViewById(R.id.resetPanelHardwareInformationButton);
            // site is registered but its hardware information has been reset
            isFactoryReset = !resetHardwareButton.isEnabled()
                    && SiteSettingsFragment.site.getDeviceIndex() != RegistrationStatus.NOT_REGISTERED.getCode();
        } else {
            // new site with default values
            site = new SyncEntry();
            // A new site starts unregistered, so the block below copies the form's serial number
            // and app code into it.
            site.setDeviceIndex(RegistrationStatus.NOT_REGISTERED.getCode());
            site.setCountX(0);
            site.setCountP(-1);
            site.setDatetime("");
            site.setCountR(-1);
            site.setCaption("");
            site.setCountT(-1);
            site.setNote("");
            site.setCountV(-1);
            site.setTagLine("");
            site.setUsersChanged(true);
            site.setAreasChanged(true);
            site.setOutputsChanged(true);
            site.setDoorsChanged(true);
            site.setPointsChanged(true);
            site.setOutputsSynced(false);
            site.setPointsSynced(false);
            site.setAreasSynced(false);
            site.setHasNewMessages(false);
            site.setDoorsSynced(false);
            site.setHasAlarmMessage(false);
            site.setDoorGroupData(null);
            site.setAreaGroupData(null);
            site.setLocalGroupData(null);
            site.setOutputGroupData(null);
            site.setPointGroupData(null);
            site.setUserGroupData(null);
            site.setServer(ServerEnvironment.MYALARM_PROD_AU.getCode());
            site.setUserFailedPinAttempts(0);
            site.setUserLockedOutTil(null);
        }

        if (site.getDeviceIndex() == RegistrationStatus.NOT_REGISTERED.getCode()) {
            // unregistered site takes serial number and app code from the form
            site.setConfirmStateChange(false);
            site.setZoneBypassEnabled(false);
            site.setOutputsEnabled(true);
            site.setDoorsEnabled(true);
            site.setHistoryEnabled(true);
            site.setPanicEnabled(true);
            site.setExtendedPanic(false);

            // Stored as typed; saveSettings itself checks no length, while isFormValid checks the
            // six-character minimum.
            site.setSerialNumber(serialNumberEditText.getText().toString());
            site.setAppCode(appCodeEditText.getText().toString());
        }

        final EditText siteNameEditText = activity.findViewById(R.id.siteNameEditText);
        final EditText pinEditText = activity.findViewById(R.id.panelUserAlarmPINeditText);
        final SwitchCompat autoConnectSwitch = activity.findViewById(R.id.panelAutoConnectSwitch);
        final SwitchCompat systemAudioSwitch = activity.findViewById(R.id.panelSystemAudioSwitch);
        final SwitchCompat fingerprintAuthenticationSwitch = activity.findViewById(R.id.panelSystemFingerprintAuthenticationSwitch);
        final SwitchCompat siteShortcutsSwitch = activity.findViewById(R.id.siteShortcutsSwitch);
        // Returning here stores nothing, and a new site built above is dropped.
        if (siteNameEditText == null || serialNumberEditText == null || appCodeEditText == null
                || pinEditText == null || autoConnectSwitch == null || systemAudioSwitch == null) {
            return;
        }
        site.setSiteName(siteNameEditText.getText().toString());
        // A confirmed hardware reset, or PIN text that differs from site.getPin(), clears the six
        // data fields, disables every area, marks every zone NOT_INSTALLED, marks doors and outputs
        // not in use, and removes the site's shortcuts. Nothing here runs while getPin() is null.
        if (site.getPin() != null) {
            // For example, with a stored PIN of "1234", typing "1235" triggers the clearing, while
            // typing "1234" again does not.
            if (isFactoryReset || !site.getPin().equals(pinEditText.getText().toString())) {
                site.setDoorGroupData(null);
                site.setAreaGroupData(null);
                site.setLocalGroupData(null);
                site.setOutputGroupData(null);
                site.setPointGroupData(null);
                site.setUserGroupData(null);

                // reset all linked devices
                for (Area area : SiteSettingsFragment.site.getAreas()) {
                    area.setInUse(false);
                    AreaRepository.Companion.saveArea(activity.getApplicationContext(), area);
                }
                for (Zone zone : SiteSettingsFragment.site.getZones()) {
                    zone.setStatus(DeviceState.NOT_INSTALLED.getCode());
                    ZoneAccess.Companion.updateZone(activity.getApplicationContext(), zone);
                }
                for (Door door : SiteSettingsFragment.site.getDoors()) {
                    door.setInUse(false);
                    DoorAccess.Companion.updateDoor(activity.getApplicationContext(), door);
                }
                for (Output output : SiteSettingsFragment.site.getOutputs()) {
                    output.setInUse(false);
                    OutputRepository.Companion.updateOutput(activity.getApplicationContext(), output);
                }
                ShortcutHelper.Companion.removeSiteShortcuts(activity.getApplicationContext(), site.getId());
            }
        }
        // The PIN is written only after the comparison above, which needs the old value.
        site.setPin(pinEditText.getText().toString());
        site.setAutoConnect(autoConnectSwitch.isChecked());
        site.setSystemAudio(systemAudioSwitch.isChecked());
        site.setFingerprintAuthentication(fingerprintAuthenticationSwitch.isChecked());
        site.setSiteShortcuts(siteShortcutsSwitch.isChecked());
        // Defaulted only when unset, so an existing value is kept.
        if (site.getFlagM1() == null) {
            site.setFlagM1(false);
        }
        // A new site gets the next panel index, the count of stored sites plus one; with three
        // sites stored it gets 4. It is saved here, before the child records below, which take
        // site.getId().
        if (SiteSettingsFragment.site == null) {
            site.setPanelIndex((int)SiteRepository.Companion.countSites(activity.getApplicationContext()) + 1);
            SiteRepository.Companion.saveSite(activity.getApplicationContext(), site);
        }

        // Each block below fills only when the site has no such records, so defaults are written
        // once per site. Here eight areas get IDs 0 to 7 and names "Area 1 Name" to "Area 8 Name",
        // in use and disarmed, with the last-alarm and last-armed dates set to one shared moment.
        if (site.getAreas().isEmpty()) {
            final Date changeTime = new Date();
            for (int ii = 0; ii < 8; ++ii) {
                final Area area = new Area();

                area.setAreaID(ii);
                // Locale.getDefault formats the number, so the digits follow the device locale,
                // unlike the keypad names.
                area.setAreaName(String.format(Locale.getDefault(), "%s %d %s", "Area", ii + 1, "Name"));
                area.setAreaPart1Name("Area Part 1 Name");
                area.setAreaPart2Name("Area Part 2 Name");
                area.setInUse(true);
                area.setInAlarm(false);
                area.setAlarmMemory(false);
                area.setAreaState(PanelState.DISARMED.getCode());
                area.setAudibleAlarm(false);
                area.setAudibleMemory(false);
                area.setBurglaryAlarm(false);
                area.setBurglaryAlarmMemory(false);
                area.setBypassStatus(false);
                area.setChimesZonesNotReady((short) 0);
                area.setCodepadAlarm(false);
                area.setCodepadAlarmMemory(false);
                area.setDateLastAlarm(changeTime);
                area.setDateLastArmed(changeTime);
                area.setDeadmanAlarm(false);
                area.setDoorAlarm(false);
                area.setDoorAlarmMemory(false);
                area.setEntryTiming(false);
                area.setExitTiming(false);
                area.setFireAlarm(false);
                area.setFireAlarmMemory(false);
                area.setInAlarm(false);
                area.setInUse(true);
                area.setOutputAlarm(false);
                area.setMedicalAlarm(false);
                area.setPanicAlarm(false);
                area.setPreArming(false);
                area.setSilentAlarm(false);
                area.setTelcoAlarm(false);
                area.setUserAlarm(false);
                area.setWeeklyTestDue(false);
                area.setZoneAlarm(false);
                area.setZonesAutoBypassed((short) 0);
                area.setZonesBypassed((short) 0);
                area.setZonesInSensorWatch((short) 0);
                area.setZonesNotReady((short) 0);
                area.setZonesNotReadyToArmInPart1((short) 0);
                area.setZonesNotReadyToArmInPart2((short) 0);
                area.setPart1Programmed(false);
                area.setPart2Programmed(false);
                area.setSiteID(site.getId());
                AreaRepository.Companion.saveArea(activity.getApplicationContext(), area);
            }
        }
        // 16 × 9 = 144 zones, with IDs 0 to 143, all in area 0.
        if (site.getZones().isEmpty()) {
            for (int ii=0; ii < 16 * 9; ++ii) {
                final Zone zone = new Zone();
                zone.setZoneID(ii);
                zone.setZoneName(String.format(Locale.getDefault(), "%s %d %s", "Zone", ii + 1, "Name"));
                zone.setBypassed(false);
                zone.setDiallerLockout(false);
                zone.setSensorTrouble(false);
                zone.setZoneTrouble(false);
                zone.setMissing(false);
                zone.setRfTamper(false);
                zone.setInAlarm(false);
                zone.setAlarmMemory(false);
                zone.setStartedEntryTimer(false);
                zone.setExitMemory(false);
                zone.setServiceRequest(false);
                zone.setTestOK(false);
                zone.setRfZone(false);
                zone.setSirenLockOut(false);
                zone.setSensorWatch(false);
                zone.setTestOnExitACK(false);
                zone.setRfChamberTrouble(false);
                zone.setCanBeBypassed(false);
                zone.setLowBattery(false);
                zone.setSwingerCount(0);
                zone.setInputLocation(0);
                zone.setPulseCount(0);
                zone.setPulseCountBreakTime(0);
                zone.setElectricalState(0);
                zone.setInputState(0);
                zone.setResistance(0);
                zone.setBypassed(false);
                zone.setAreaID(0L);
                // Only the first eight zones, IDs 0 to 7, start as installed.
                if (ii < 8) {
                    zone.setStatus(DeviceState.NORMAL.getCode());
                } else {
                    zone.setStatus(DeviceState.NOT_INSTALLED.getCode());
                }
                // Eight zones per page: zone 20 goes on page 2, and the last zone, 143, on page
                // 17.
                zone.setPageNum(ii / 8);
                zone.setSiteID(site.getId());
                ZoneAccess.Companion.updateZone(activity.getApplicationContext(), zone);
            }
        }
        // Forty outputs, named "Output 1 name" to "Output 40 name", all off, not in use and on
        // page 0.
        if (site.getOutputs().isEmpty()) {
            for (int ii=0; ii<40; ++ii) {
                final Output panelOutput = new Output();
                panelOutput.setOutputID(ii);
                panelOutput.setConnectionOk(true);
                panelOutput.setConnectionTrouble(false);
                panelOutput.setControlledByTimeZone(false);
                panelOutput.setHorn(false);
                panelOutput.setInOverload(false);
                panelOutput.setMissing(false);
                panelOutput.setOutputImage(false);
                panelOutput.setOutputState(PointState.OFF.getValue());
                panelOutput.setOverCurrent(false);
                panelOutput.setTriggered(false);
                panelOutput.setOutputName("Output " + (ii + 1) + " name");
                panelOutput.setInUse(false);
                panelOutput.setPageNum(0);
                panelOutput.setSiteID(site.getId());
                OutputRepository.Companion.updateOutput(activity.getApplicationContext(), panelOutput);
            }
        }
        // Sixteen doors, named "Door 1 name" to "Door 16 name", all locked and not in use.
        if (site.getDoors().isEmpty()) {
            for (int ii=0; ii<16; ++ii) {
                final Door door = new Door();
                door.setControlledByTimeZone(false);
                door.setDoorName("Door " + (ii + 1) + " name");
                door.setDoorState(DoorState.LOCKED.getCode());
                door.setEgressZone(0);
                door.setFireOverride(false);
                door.setForcedOpen(false);
                door.setHasReader(false);
                door.setHasSenseFitted(false);
                door.setInUse(false);
                door.setManualOverride(false);
                door.setManualOverrideON(false);
                door.setOpen(false);
                door.setOpenTooLong(false);
                door.setOverridden(false);
                door.setSecured(false);
                door.setSenseStatus(0);
                door.setSenseZone(0);
                door.setTimeZone(0);
                door.setTimeZoneOverride(false);
                door.setDoorID(ii);
                door.setPageNum(0);
                door.setSiteID(site.getId());
                DoorAccess.Companion.updateDoor(activity.getApplicationContext(), door);
            }
        }
        if (site.getKeypads().isEmpty()) {
            // KEYPAD_MAX keypads, each with its id equal to the loop index.
            for (int ii = 0; ii < SystemLimit.KEYPAD_MAX.getLimit(); ++ii)
            {
                final Keypad keypad = new Keypad();
                keypad.setId((long) ii);
                keypad.setFirmware("");
                keypad.setHasProx(false);
                keypad.setInUse(false);
                keypad.setIsOnline(false);
                keypad.setKeypadType(0);
                keypad.setKeypadTypeName("");
                keypad.setTamperStatus(false);
                keypad.setTemperature(0);
                keypad.setTrouble(0);
                keypad.setVoltage(0.0f);
                // Unlike the area, zone, door and output names, the number is zero-based, so the
                // first keypad reads "Keypad 0 Name". Locale.ENGLISH keeps the digits ASCII.
                keypad.setKeypadName((String.format(Locale.ENGLISH, "Keypad %d Name", ii)));
                keypad.setSiteID(site.getId());
                KeypadService.Companion.saveKeypad(activity.getApplicationContext(), keypad);
            }
        }
        // The reset calls run after every default record has been written and before the site is
        // stored.
        site.resetKeypads();
        site.resetZones();
        site.resetOutputs();
        site.resetAreas();
        site.resetTroubles();
        site.resetDoors();
        site.resetMessages();
        site.resetLogRecords();
        SiteRepository.Companion.saveSite(activity.getApplicationContext(), site);
        // From here the static field holds the saved site, so later binds and shortcut deletes use
        // it, and a second save takes the existing-site path.
        SiteSettingsFragment.site = site;
        // New baseline, so the form now counts as unchanged.
        settingsHash = computeSettingsHash();

        // Only a registered site is synced. syncSite runs off the UI thread, on a new Thread for
        // each save.
        if (!SiteSettingsFragment.site.getDeviceIndex().equals(RegistrationStatus.NOT_REGISTERED.getCode())) {
            new Thread(this::syncSite).start();
        }
    }

    /**
     * The flag is read by the next onStart.
     */
    public void requestScrollToBottom() { scrollToBottomPending = true; }

    /**
     * Sets the static site shared by every instance; onCreateView fills the fields from it only
     * when it is set.
     */
    public void setSite(SyncEntry site) {
        SiteSettingsFragment.site = site;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Captured here, before any other method uses it.
        this.activity = getActivity();

        View settingsView = inflater.inflate(R.layout.fragment_site_settings_activity, container, false);
        if (activity != null) {
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            View actionBarView = layoutInflater.inflate(R.layout.action_bar_site_settings, container, false);

            // The custom view fills the action bar, with its content aligned to the start and
            // centred vertically.
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.START|Gravity.CENTER_VERTICAL);
            ActionBar actionBar = ((SitesHome) activity).getSupportActionBar();

            if (actionBar != null) {
                actionBar.setCustomView(actionBarView, params);
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM); // show the custom view
                Toolbar parent = (Toolbar) actionBarView.getParent();
                // Zero insets let the custom view start right at the toolbar's edge.
                parent.setContentInsetsRelative(0, 0);

                TextView pageName = actionBar.getCustomView().findViewById(R.id.pageName);
                pageName.setText(activity.getApplicationContext().getString(R.string.title_section_sites_settings));
                // Zero elevation removes the action bar's shadow.
                actionBar.setElevation(0.0f);
            }
            activity.invalidateOptionsMenu();

            // The fields are filled from the site only here, with assigned set to true. For a new
            // site, onStart or onResume later set up the blank form through resetForm.
            if (site != null) {
                bindViews(true, settingsView);
            }
            // The view is not attached to the activity yet, so this can return ZERO, which leaves
            // the baseline to onStart or onResume.
            if (settingsHash.equals(BigInteger.ZERO)) {
                settingsHash = computeSettingsHash();
            }
        }
        return settingsView;
    }

    /**
     * Only stored here. resetForm writes them into the blank form, and only when serialNumber is
     * non-empty, so they have no effect while a site is set.
     */
    public void setPendingCredentials(String serialNumber, String appCode) {
        pendingSerialNumber = serialNumber;
        pendingAppCode = appCode;
    }
}
