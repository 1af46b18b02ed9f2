/*
 * Binds each Door in the list to a row showing its name, one-based number, a status button
 * coloured by door state, and trouble and time-zone markers. Tapping a status button toggles the
 * activity's shared door control panel and points its Operate, Unlock and Lock buttons at that
 * door. Each path may pass through confirmation dialogs, then resets the single-thread executor
 * and submits a job. The job looks the door up by number, calls PanelController, and shows then
 * dismisses a progress dialog on the UI thread while a byte code sits in pendingOps. setActivity
 * and setSite must be called first; release stops the executor.
 */
package au.com.caltezo.ifob_control;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import au.com.caltezo.ifobcontrol.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import app.sitedata.SyncEntry;
import app.sitedata.Door;

class DoorListAdapter extends ArrayAdapter<Door> {
    /**
     * Set through setSite. It is read for getConfirmStateChange and getId by the confirm methods
     * and by every background job, so it must be set before any panel action is confirmed.
     */
    private SyncEntry site;

    private final Context context;
    /**
     * The same list is handed to the ArrayAdapter superclass, so the row count and getView's
     * position lookups both follow it.
     */
    private final ArrayList<Door> doors;
    /**
     * Used for panel lookups, dialogs and runOnUiThread. It is cast to SitesHome for the dialog
     * theme and for showTroubles, so it must be a SitesHome.
     */
    private Activity activity;
    /**
     * Holds one byte per started job: 2 for operate, 3 for lock, 4 for unlock. A code is added on
     * the UI thread before submit and removed by the worker in its finally block, one occurrence
     * at a time.
     */
    final LinkedBlockingQueue<Byte> pendingOps;
    /**
     * Each job reassigns this on its worker thread from PanelController.getInstance(); release
     * sets it to null.
     */
    private PanelController controller;
    /**
     * A single worker thread, so submitted jobs run one at a time in submission order.
     * resetExecutor replaces it before each start; release shuts it down and nulls it.
     */
    ExecutorService executor;

    /**
     * Stored as each row's tag with the row's views cached, then refilled with the door's key and
     * number on every bind. toggleDoorControl also uses a fresh instance, carrying only
     * doorNumber, as a snapshot for the panel buttons.
     */
    static class DoorViewHolder {
        long doorKey;
        /**
         * One-based: a Door index of 0 is stored as 1. findDoorByNumber takes this number.
         */
        int doorNumber;

        TextView nameLabel;
        TextView numberLabel;
        ImageButton troubleButton;
        ImageView timeZoneIndicator;
        Button statusButton;
        ImageView forcedImage;
        TextView forcedText;
        ImageView openTooLongImage;
        TextView openTooLongText;
    }

    /**
     * Only the adapter's own state is set up here. The activity, site and controller stay unset
     * until setActivity, setSite and initController are called.
     */
    DoorListAdapter(final Context context, final ArrayList<Door> doors) {
        super(context, R.layout.doors_list_row, doors);
        this.context = context;
        this.doors = doors;
        executor = Executors.newSingleThreadExecutor();
        pendingOps = new LinkedBlockingQueue<>();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    void initController() {
        controller = PanelController.getInstance();
    }

    // Called when the user taps the cancel button on the door control panel
    private void hideControlPanel(View view) {
        RelativeLayout layout = activity.findViewById(R.id.doorControl);
        layout.setVisibility(View.GONE);
    }

    /**
     * vh holds the door of the row last tapped, read when the panel was opened. resetExecutor runs
     * before the lock starts, which cancels any operation still queued or running.
     */
    private void confirmLock(final DoorViewHolder vh, final RelativeLayout layout, final View v) {
        // With confirmation on, the lock starts only from Yes, through lockDoorAfterConfirm. No
        // cancels the dialog and hides the panel.
        if (site.getConfirmStateChange()) {
            // State changes need confirmation
            new AlertDialog.Builder(activity, ((SitesHome) activity).getDialogTheme())
                    .setTitle(activity.getApplicationContext().getResources().getString(R.string.confirm_state_change_title))
                    .setMessage(activity.getApplicationContext().getResources().getString(R.string.confirm_state_change_door_message))
                    .setCancelable(false)
                    .setPositiveButton(activity.getApplicationContext().getResources().getString(R.string.yes), (dialog, which) -> lockDoorAfterConfirm(vh, dialog, which))
                    .setNegativeButton(activity.getApplicationContext().getResources().getString(R.string.no), (dialog, which) -> cancelLockConfirm(layout, dialog, which))
                    .show();
        }
        else {
            // No confirmation necessary
            resetExecutor();
            startLockDoor(vh.doorNumber);
        }
    }

    /**
     * Unlike lock and operate, unlock always shows this warning first, whatever the site setting.
     * Yes leads to unlockDoorAfterConfirm, which may ask a second time; No hides the panel through
     * hideDoorControl.
     */
    private void confirmUnlock(final DoorViewHolder vh, final RelativeLayout layout, final View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, ((SitesHome) activity).getDialogTheme());
        builder.setTitle(activity.getApplicationContext().getResources().getString(R.string.attention));
        builder.setMessage(activity.getResources().getString(R.string.door_unlock_warning));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, (dialog, which) -> unlockDoorAfterConfirm(vh, layout, dialog, which));
        builder.setNegativeButton(R.string.no, (dialog, which) -> hideDoorControl(dialog, which));
        builder.show();
    }

    private void confirmOperate(final DoorViewHolder vh, final RelativeLayout layout, final View v) {
        // Yes runs operateDoor; No cancels the dialog and hides the control panel.
        if (site.getConfirmStateChange()) {
            // State changes need confirmation
            new AlertDialog.Builder(activity, ((SitesHome) activity).getDialogTheme())
                    .setTitle(activity.getApplicationContext().getResources().getString(R.string.confirm_state_change_title))
                    .setMessage(activity.getApplicationContext().getResources().getString(R.string.confirm_state_change_door_message))
                    .setCancelable(false)
                    .setPositiveButton(activity.getApplicationContext().getResources().getString(R.string.yes), (dialog, which) -> operateDoor(vh, dialog, which))
                    .setNegativeButton(activity.getApplicationContext().getResources().getString(R.string.no), (dialog, which) -> cancelOperateConfirm(layout, dialog, which))
                    .show();
        }
        else {
            // No confirmation necessary
            resetExecutor();
            startOperateDoor(vh.doorNumber);
        }
    }

    // Shows or hides the door control panel and wires up its buttons for this row
    private void toggleDoorControl(View view) {
        // Opening or closing the control panel always hides the sorting panel first, so the two
        // are not left visible together.
        RelativeLayout sortingLayout = activity.findViewById(R.id.doorSorting);
        sortingLayout.setVisibility(View.GONE);

        final RelativeLayout layout = activity.findViewById(R.id.doorControl);
        // A second tap on any row's status button hides the panel, yet the buttons below are still
        // rebound to the newly tapped door. Example: tap door 3 and the panel opens for door 3;
        // then tap door 5 and the panel closes, but its buttons now target door 5.
        if (layout.getVisibility() == View.VISIBLE) {
            layout.setVisibility(View.GONE);
        }
        else {
            layout.setVisibility(View.VISIBLE);
        }

        // The door is read now: by the time a panel button is tapped, a scroll or another page may
        // have bound this row to another door.
        DoorViewHolder vh = new DoorViewHolder();
        // Climbs two parents from the tapped status button to the row root, whose tag is the
        // holder. This depends on doors_list_row nesting the button exactly two levels below its
        // root.
        vh.doorNumber = ((DoorViewHolder)((RelativeLayout)view.getParent().getParent()).getTag()).doorNumber;

        // These buttons belong to the activity and are shared by all rows, so each toggle replaces
        // the previous listeners and the last row tapped decides the target door.
        Button operateButton = activity.findViewById(R.id.doorControlOperate);
        operateButton.setOnClickListener(v -> confirmOperate(vh, layout, v));
        Button unlockButton = activity.findViewById(R.id.doorControlUnlock);
        unlockButton.setOnClickListener(v -> confirmUnlock(vh, layout, v));
        Button lockButton = activity.findViewById(R.id.doorControlLock);
        lockButton.setOnClickListener(v -> confirmLock(vh, layout, v));
        Button cancelButton = activity.findViewById(R.id.doorControlCancel);
        cancelButton.setOnClickListener(v -> hideControlPanel(v));
    }

    private boolean confirmAddShortcut(final View view) {
        // vh is the row's own holder, not a copy, so addShortcut reads its doorNumber when Yes is
        // tapped.
        DoorViewHolder vh = (DoorViewHolder)((RelativeLayout)view.getParent().getParent()).getTag();

        AlertDialog.Builder adb = new AlertDialog.Builder(activity, ((SitesHome) activity).getDialogTheme());
        adb.setTitle(activity.getApplicationContext().getResources().getString(R.string.add_shortcut));
        // The message is the add-shortcut text, a line break, then the door label, the one-based
        // door number, a dash and the row's current name.
        adb.setMessage(
            activity.getApplicationContext().getResources().getString(R.string.add_shortcut_message) +
            System.getProperty("line.separator") +
            activity.getApplicationContext().getResources().getString(R.string.device_description_door) + " " +
            vh.doorNumber + " - " +
            vh.nameLabel.getText()
        );
        adb.setPositiveButton(R.string.yes, (dialog, which) -> addShortcut(vh, dialog, which));
        adb.setNegativeButton(R.string.no, (dialog, which) -> dismissAddShortcutDialog(dialog, which));
        adb.create().show();

        // Returning true consumes the long press, so no ordinary click is delivered after it.
        return true;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View rowView = convertView;
        DoorViewHolder holder;

        // A view is inflated only when no recycled row is offered. Passing parent with
        // attachToRoot false applies its layout params but leaves attaching to the list.
        if (rowView == null) {
            final LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            rowView = inflater.inflate(R.layout.doors_list_row, parent, false);
            holder = new DoorViewHolder();

            holder.nameLabel = rowView.findViewById(R.id.doorNameLabel);
            holder.numberLabel = rowView.findViewById(R.id.doorNumberLabel);
            holder.troubleButton = rowView.findViewById(R.id.doorTroubleButton);
            holder.timeZoneIndicator = rowView.findViewById(R.id.doorTimeZoneIndicator);
            holder.statusButton = rowView.findViewById(R.id.doorStatusButton);
            holder.forcedImage = rowView.findViewById(R.id.doorForcedImage);
            holder.forcedText = rowView.findViewById(R.id.doorForcedText);
            holder.openTooLongImage = rowView.findViewById(R.id.doorOpenTooLongImage);
            holder.openTooLongText = rowView.findViewById(R.id.doorOpenTooLongText);

            rowView.setTag(holder);
        }
        else {
            holder = (DoorViewHolder)(rowView.getTag());
         }

        // The stored number and the label are both one-based: a door whose getDoorID is 0 shows as
        // 1 and is looked up later as 1.
        holder.doorKey = doors.get(position).getId();
        holder.doorNumber = doors.get(position).getDoorID() + 1;
        holder.nameLabel.setText(doors.get(position).getDoorName());
        holder.numberLabel.setText(context.getResources().getString(R.string.door_label, doors.get(position).getDoorID() + 1));

        // The trouble button appears when the door is forced open or has been open too long, and
        // its click goes to showTroubles.
        if (doors.get(position).getForcedOpen() || doors.get(position).getOpenTooLong()) {
            holder.troubleButton.setVisibility(View.VISIBLE);
            holder.troubleButton.setOnClickListener(this::onTroubleButtonClick);
        }
        else {
            holder.troubleButton.setVisibility(View.GONE);
        }

        if (doors.get(position).getControlledByTimeZone()) {
            holder.timeZoneIndicator.setVisibility(View.VISIBLE);
        }
        else {
            holder.timeZoneIndicator.setVisibility(View.GONE);
        }

        // Status codes other than unlocked, locked or opened show no text on grey, so a recycled
        // row does not keep the status of the door it showed before.
        int status = doors.get(position).getDoorState();
        // The overridden variants look the same as their base state: green "unlocked" for UNLOCKED
        // and UNLOCKED_OVERRIDDEN, grey "locked" for LOCKED and LOCKED_OVERRIDDEN.
        if ((status == DoorState.UNLOCKED.getCode()) || (status == DoorState.UNLOCKED_OVERRIDDEN.getCode())) {
            holder.statusButton.setText(context.getString(R.string.door_status_unlocked));
            // setBackground exists only from API 16 (Jelly Bean), so older devices use the
            // deprecated setBackgroundDrawable with the same drawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                holder.statusButton.setBackgroundDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.custom_green_button, context.getTheme()));
            }
            else {
                holder.statusButton.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.custom_green_button, context.getTheme()));
            }
        }
        else if ((status == DoorState.LOCKED.getCode()) || (status == DoorState.LOCKED_OVERRIDDEN.getCode())) {
            holder.statusButton.setText(context.getString(R.string.door_status_locked));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                holder.statusButton.setBackgroundDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.custom_light_grey_button, context.getTheme()));
            }
            else {
                holder.statusButton.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.custom_light_grey_button, context.getTheme()));
            }
        }
        else if (status == DoorState.OPENED.getCode()) {
            holder.statusButton.setText(context.getString(R.string.door_status_open));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                holder.statusButton.setBackgroundDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.custom_green_button, context.getTheme()));
            }
            else {
                holder.statusButton.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.custom_green_button, context.getTheme()));
            }
        }
        else {
            holder.statusButton.setText("");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                holder.statusButton.setBackgroundDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.custom_light_grey_button, context.getTheme()));
            }
            else {
                holder.statusButton.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.custom_light_grey_button, context.getTheme()));
            }
        }
        if (doors.get(position).getOpenTooLong()) {
            holder.openTooLongImage.setVisibility(View.VISIBLE);
            holder.openTooLongText.setVisibility(View.VISIBLE);
        }
        else {
            holder.openTooLongImage.setVisibility(View.GONE);
            holder.openTooLongText.setVisibility(View.GONE);
        }
        if (doors.get(position).getForcedOpen()) {
            holder.forcedImage.setVisibility(View.VISIBLE);
            holder.forcedText.setVisibility(View.VISIBLE);
        }
        else {
            holder.forcedImage.setVisibility(View.GONE);
            holder.forcedText.setVisibility(View.GONE);
        }

        // Listeners are rebound on every bind. They point at adapter methods that read the row's
        // tag when the user actually taps.
        holder.nameLabel.setOnLongClickListener(this::confirmAddShortcut);
        holder.statusButton.setOnClickListener(this::toggleDoorControl);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // setMinimumHeight takes pixels. A densityDpi of 160 gives 22, which is raised to 44; a
        // densityDpi of 480 gives 68, which is used as is.
        int rowHeight = displayMetrics.densityDpi / 7;
        if (rowHeight < 44) {
            rowView.setMinimumHeight(44);
        }
        else {
            rowView.setMinimumHeight(rowHeight);
        }
        return rowView;
    }

    /**
     * No row is enabled as a list item, so the list gives no row-level click or selection;
     * interaction comes only from the row's own buttons and the long press on its name.
     */
    @Override
    public boolean isEnabled(final int position) {
        return false;
    }


    private static void dismissAddShortcutDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    // This is the part that actually adds the shortcut
    private void addShortcut(DoorViewHolder vh, DialogInterface dialog, int id) {
        if (site != null) {
            // Once the site already holds SHORTCUT_MAX (8) shortcuts, a notice is shown instead
            // and nothing is added.
            if (ShortcutHelper.Companion.getShortcutCount(activity.getApplicationContext(), site.getId()) == SystemLimit.SHORTCUT_MAX.getLimit()) {
                // Can't add more shortcuts
                AlertDialog.Builder adb = new AlertDialog.Builder(activity, ((SitesHome) activity).getDialogTheme());
                adb.setTitle(activity.getApplicationContext().getResources().getString(R.string.max_shortcuts_title));
                adb.setMessage(activity.getApplicationContext().getResources().getString(R.string.max_shortcuts_message));
                adb.setPositiveButton(R.string.ok, (dial, which) -> dismissDialog(dial, which));
                adb.create().show();
            }
            else {
                // Can add more shortcuts
                Door door = DoorAccess.Companion.findDoorByNumber(activity.getApplicationContext(), vh.doorNumber, site.getId());
                if (door != null) {
                    if (!ShortcutHelper.Companion.hasDoorShortcut(activity.getApplicationContext(), door.getId(), site.getId())) {
                        ShortcutHelper.Companion.addDoorShortcut(activity.getApplicationContext(), site.getId(), door);
                    }
                }
            }
        }
        // Runs on every branch, including when site is null, so the dialog is always closed.
        dialog.dismiss();
    }

    private static void dismissDialog(DialogInterface d, int which) {
        d.dismiss();
    }

    // Called when user taps Operate button to confirm action
    private void operateDoor(DoorViewHolder vh, DialogInterface dialog, int id) {
        // Cancels any earlier job before the operate starts, exactly as the direct path in
        // confirmOperate does.
        resetExecutor();
        startOperateDoor(vh.doorNumber);
    }

    private void lockDoorAfterConfirm(DoorViewHolder vh, DialogInterface dialog, int id) {
        resetExecutor();
        startLockDoor(vh.doorNumber);
        dialog.dismiss();
    }

    private void unlockDoorAfterConfirm(DoorViewHolder vh, final RelativeLayout layout, DialogInterface dialog, int id) {
        // When the site asks for confirmation, unlocking takes two Yes taps: the warning, then
        // this dialog, which leads to unlockDoor. Otherwise it starts after the warning alone.
        if (site.getConfirmStateChange()) {
            // State changes need confirmation
            new AlertDialog.Builder(activity, ((SitesHome) activity).getDialogTheme())
                    .setTitle(activity.getApplicationContext().getResources().getString(R.string.confirm_state_change_title))
                    .setMessage(activity.getApplicationContext().getResources().getString(R.string.confirm_state_change_door_message))
                    .setCancelable(false)
                    .setPositiveButton(activity.getApplicationContext().getResources().getString(R.string.yes), (dial, which) -> unlockDoor(vh, dial, which))
                    .setNegativeButton(activity.getApplicationContext().getResources().getString(R.string.no), (dial, which) -> cancelUnlockConfirm(layout, dial, which))
                    .show();
        }
        else {
            // No confirmation necessary
            resetExecutor();
            startUnlockDoor(vh.doorNumber);
            dialog.dismiss();
        }
    }

    private void unlockDoor(DoorViewHolder vh, DialogInterface dial, int which) {
        resetExecutor();
        startUnlockDoor(vh.doorNumber);
        dial.dismiss();
    }

    /**
     * Runs on No in the unlock warning; it hides the panel as well as closing the dialog.
     */
    private void hideDoorControl(DialogInterface dialog, int id) {
        RelativeLayout layout = activity.findViewById(R.id.doorControl);
        layout.setVisibility(View.GONE);
        dialog.dismiss();
    }

    private static void cancelOperateConfirm(final RelativeLayout layout, DialogInterface dialog, int id) {
        // Cancelling hides the panel too, so retrying needs another tap on the status button.
        dialog.cancel();
        layout.setVisibility(View.GONE);
    }

    private static void cancelLockConfirm(final RelativeLayout layout, DialogInterface dialog, int id) {
        dialog.cancel();
        layout.setVisibility(View.GONE);
    }

    private static void cancelUnlockConfirm(final RelativeLayout layout, DialogInterface dialog, int id) {
        dialog.cancel();
        layout.setVisibility(View.GONE);
    }

    // Used asynchronously when locking door
    private void runLockDoor(ProgressDialog dialog, int doorNumber) {
        // Runs on the executor's worker thread, so all dialog and view work is posted to the main
        // thread. Both posts enter the same main-thread queue in order, so the hide never runs
        // before the show.
        activity.runOnUiThread(() -> showLockingProgress(dialog));

        // The dialog is hidden and the code removed even when the door is no longer stored or the
        // call throws.
        try {
            // The door is found by its one-based number, but lockDoor receives the door's own
            // getDoorID value: door number 1 becomes id 0.
            Door door = DoorAccess.Companion.findDoorByNumber(context.getApplicationContext(), doorNumber, site.getId());
            // Fetched here each time, so the job does not rely on initController having run or on
            // release having left the field set.
            controller = PanelController.getInstance();
            if (door != null) {
                controller.lockDoor(activity.getApplicationContext(), door.getDoorID());
            }
        } finally {
            activity.runOnUiThread(() -> hideLockingProgress(dialog));
            // Removes one occurrence of lock code 3. Because this sits in finally, it happens even
            // when lockDoor throws.
            pendingOps.remove((byte) 3);
        }
    }

    /**
     * Shows an indeterminate dialog that the user cannot dismiss, and hides the control panel
     * behind it.
     */
    private void showLockingProgress(ProgressDialog dialog) {
        dialog.setMessage(activity.getApplicationContext().getResources().getString(R.string.locking_door));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();

        // The doors screen may have closed before this post ran.
        final RelativeLayout layout = activity.findViewById(R.id.doorControl);
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    private void hideLockingProgress(ProgressDialog dialog) {
        dialog.dismiss();
        // Redraws every visible row from the doors list once the command has returned.
        notifyDataSetChanged();
    }

    // Used asynchronously when operating door
    private void runOperateDoor(ProgressDialog dialog, int doorNumber) {
        // Same shape as runLockDoor, but calls openDoor and clears operate code 2.
        activity.runOnUiThread(() -> showOperatingProgress(dialog));

        try {
            Door door = DoorAccess.Companion.findDoorByNumber(context.getApplicationContext(), doorNumber, site.getId());
            controller = PanelController.getInstance();
            if (door != null) {
                controller.openDoor(activity.getApplicationContext(), door.getDoorID());
            }
        } finally {
            activity.runOnUiThread(() -> hideOperatingProgress(dialog));
            // Removes one occurrence of operate code 2, even when openDoor throws.
            pendingOps.remove((byte) 2);
        }
    }

    private void showOperatingProgress(ProgressDialog dialog) {
        dialog.setMessage(activity.getApplicationContext().getResources().getString(R.string.operating_door));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();

        // The doors screen may have closed before this post ran.
        final RelativeLayout layout = activity.findViewById(R.id.doorControl);
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Closes the progress dialog and redraws the rows, as for lock.
     */
    private void hideOperatingProgress(ProgressDialog dialog) {
        dialog.dismiss();
        notifyDataSetChanged();
    }

    // Used asynchronously when unlocking doors
    private void runUnlockDoor(ProgressDialog dialog, int doorNumber) {
        // Same shape as runLockDoor, but calls unlockDoor and clears unlock code 4.
        activity.runOnUiThread(() -> showUnlockingProgress(dialog));

        try {
            Door door = DoorAccess.Companion.findDoorByNumber(context.getApplicationContext(), doorNumber, site.getId());
            controller = PanelController.getInstance();
            if (door != null) {
                controller.unlockDoor(activity.getApplicationContext(), door.getDoorID());
            }
        } finally {
            activity.runOnUiThread(() -> hideUnlockingProgress(dialog));
            // Removes one occurrence of unlock code 4, even when unlockDoor throws.
            pendingOps.remove((byte) 4);
        }
    }

    private void showUnlockingProgress(ProgressDialog dialog) {
        dialog.setMessage(activity.getApplicationContext().getResources().getString(R.string.unlocking_door));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();

        // The doors screen may have closed before this post ran.
        final RelativeLayout layout = activity.findViewById(R.id.doorControl);
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    private void hideUnlockingProgress(ProgressDialog dialog) {
        dialog.dismiss();
        notifyDataSetChanged();
    }

    private void startLockDoor(final int doorNumber) {
        // After release the executor is null, so nothing starts and no code is queued.
        if ((executor != null) && !executor.isShutdown()) {
            // The dialog is built here on the UI thread and shown later from the job's first
            // posted runnable.
            ProgressDialog dialog = new ProgressDialog(activity, ((SitesHome) activity).getDialogTheme());
            // The code is queued before submit, once for each request, so a worker that finishes
            // at once still finds it to remove.
            pendingOps.add((byte) 3);
            executor.submit(() -> runLockDoor(dialog, doorNumber));
        }
    }

    /**
     * Mirrors startLockDoor with code 4 and runUnlockDoor.
     */
    private void startUnlockDoor(final int doorNumber) {
        if ((executor != null) && !executor.isShutdown()) {
            ProgressDialog dialog = new ProgressDialog(activity, ((SitesHome) activity).getDialogTheme());
            pendingOps.add((byte) 4);
            executor.submit(() -> runUnlockDoor(dialog, doorNumber));
        }
    }

    /**
     * Mirrors startLockDoor with code 2 and runOperateDoor.
     */
    private void startOperateDoor(final int doorNumber) {
        if ((executor != null) && !executor.isShutdown()) {
            ProgressDialog dialog = new ProgressDialog(activity, ((SitesHome) activity).getDialogTheme());
            pendingOps.add((byte) 2);
            executor.submit(() -> runOperateDoor(dialog, doorNumber));
        }
    }

    /**
     * shutdownNow interrupts a running job and drops any job not yet started. A fresh
     * single-thread executor then takes the next submit.
     */
    private void resetExecutor() {
        executor.shutdownNow();
        executor = null;

        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Afterwards the start methods skip their work because the executor is null, and the
     * controller is cleared.
     */
    void release() {
        executor.shutdownNow();
        executor = null;
        controller = null;
    }

    public void setSite(SyncEntry site) {
        this.site = site;
    }

    /**
     * Hands off to the activity's trouble view; the adapter keeps no trouble state of its own.
     */
    private void onTroubleButtonClick(View v) {
        ((SitesHome)activity).showTroubles();
    }
}
