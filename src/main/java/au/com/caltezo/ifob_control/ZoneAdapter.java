/*
 * Binds zone records to list rows that show the zone name, area name, a bypass checkbox and a
 * coloured status, and turns checkbox clicks into bypass or unbypass requests to the panel. A
 * click checks the site's bypass permission and confirmation settings, then restarts a
 * single-thread executor and submits one job. That job posts a progress dialog to the UI thread
 * and pauses the zones fragment's refresh, calls PanelController on the worker, then dismisses the
 * dialog, redraws the list and resumes refresh. setSite and setActivity must be called before any
 * click, because the click and job paths dereference both.
 */
package au.com.caltezo.ifob_control;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import au.com.caltezo.ifobcontrol.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import app.sitedata.Area;
import app.sitedata.SyncEntry;
import app.sitedata.Zone;

// Adapter class for the zones list.
class ZoneAdapter extends ArrayAdapter<Zone> {
    /**
     * Cached on each row view through setTag, so getView skips repeated findViewById calls; zoneId
     * is rewritten on every bind, so a recycled row's click handler acts on the zone it currently
     * shows.
     */
    private static class ZoneViewHolder {
        int zoneId;
        TextView nameLabel;
        TextView areaNameLabel;
        CheckBox bypassCheckbox;
        TextView statusLabel;
        TextView alarmStatusLabel;
        ImageView inAlarmIcon;
        /**
         * Non-null only while the alarm icon is blinking; getView uses it to start the animation
         * once and to clear it when the zone leaves the alarm state.
         */
        Animation blinkAnimation;
    }

    /**
     * Markers put into pending while a bypass or unbypass job is outstanding; only their values
     * matter, and the queue may hold several of the same value, of which each remove takes out
     * one.
     */
    private static final byte WAITING_ON_BYPASS_ZONE = 2;
    private static final byte WAITING_ON_UNBYPASS_ZONE = 3;

    private final Context context;
    /**
     * The same list handed to the superclass, so getView indexes exactly the items the adapter
     * reports.
     */
    private final ArrayList<Zone> zones;
    private SyncEntry site;
    private PanelController zoneController;
    private Activity activity;
    /**
     * Replaced by resetExecutor before each request and set to null by release; bypassZone and
     * unbypassZone submit nothing while it is null or shut down.
     */
    ExecutorService executor;
    /**
     * Markers are added on the UI thread and removed both there (bypass) and on the worker
     * (unbypass), which LinkedBlockingQueue permits without extra locking.
     */
    final LinkedBlockingQueue<Byte> pending;

    // Constructor - initialise the executor and blocking queue.
    ZoneAdapter(Context context, ArrayList<Zone> zoneList) {
        super(context, R.layout.zones_list_row, zoneList);

        this.context = context;
        zones = zoneList;
        // One worker thread, so submitted jobs run one at a time in submission order.
        executor = Executors.newSingleThreadExecutor();
        pending = new LinkedBlockingQueue<>();
    }

    /**
     * Rows are not selectable; the only interaction is the checkbox's own click listener set in
     * getView.
     */
    @Override
    public boolean isEnabled(int position) { return false; }

    /**
     * shutdownNow tries to stop a running job by interrupting it and discards queued jobs, so the
     * next request starts on a fresh worker with nothing ahead of it; discarded jobs never run.
     */
    private void resetExecutor() {
        executor.shutdownNow();
        executor = null;
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Creates the dialog here on the calling thread, records the unbypass marker, then queues
     * doUnbypassZone; nothing is queued when the executor is null or shut down.
     */
    private void unbypassZone(final long zoneId) {
        ProgressDialog progressDialog;

        if (executor != null && !executor.isShutdown()) {
            progressDialog = new ProgressDialog(activity, ((SitesHome) activity).getDialogTheme());

            pending.add(WAITING_ON_UNBYPASS_ZONE);

            executor.submit(() -> doUnbypassZone(progressDialog, zoneId));
        }
    }

    /**
     * Same flow as unbypassZone. The marker is added before the job is submitted, so it is there
     * to remove however soon the job ends.
     */
    private void bypassZone(final int zoneId) {
        ProgressDialog progressDialog;

        if (executor != null && !executor.isShutdown()) {
            progressDialog = new ProgressDialog(activity, ((SitesHome) activity).getDialogTheme());

            pending.add(WAITING_ON_BYPASS_ZONE);

            executor.submit(() -> doBypassZone(progressDialog, zoneId));
        }
    }

    /**
     * Runs on the UI thread, posted by doBypassZone; the dialog cannot be cancelled, so it stays
     * up until hideBypassProgress dismisses it.
     */
    private void showBypassProgress(ProgressDialog progressDialog) {
        // Display progress dialog while bypassing the zone.
        progressDialog.setMessage(activity.getApplicationContext().getResources().getString(R.string.bypassing_zone));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Pause the zones fragment's refresh while the zone changes.
        ZonesFragment currentFragment = (ZonesFragment) ((SitesHome) activity).getSupportFragmentManager().findFragmentByTag("Zones Fragment");
        // findFragmentByTag gives null when no fragment carries that tag, in which case no refresh
        // flag is touched.
        if (currentFragment != null)
            currentFragment.refreshPaused = true;
    }

    /**
     * Unlike the unbypass path, the bypass marker is removed here on the UI thread, after the
     * worker has finished its panel calls.
     */
    private void hideBypassProgress(ProgressDialog progressDialog) {
        pending.remove(WAITING_ON_BYPASS_ZONE);

        progressDialog.dismiss();

        // Rebinds the visible rows from the zones list, which also resets each checkbox to that
        // zone's getBypassed() value.
        notifyDataSetChanged();

        // Clear the refreshPaused flag of the zones fragment.
        ZonesFragment currentFragment = (ZonesFragment) ((SitesHome) activity).getSupportFragmentManager().findFragmentByTag("Zones Fragment");
        if (currentFragment != null)
            currentFragment.refreshPaused = false;
    }

    /**
     * Runs on the executor's worker. The show and hide steps are posted to the UI thread around
     * the blocking panel calls, so the dialog is up for the whole time those calls take.
     */
    private void doBypassZone(ProgressDialog progressDialog, int zoneId) {
        activity.runOnUiThread(() -> showBypassProgress(progressDialog));

        // Bypass the selected zone.
        if (site != null) {
            // The zone is found by the tapped zone id and the current site's id; when the site or
            // the zone is missing, no panel call is made, but the dialog is still shown and then
            // dismissed.
            Zone zone = ZoneAccess.Companion.findZoneBySiteAndZoneId(context.getApplicationContext(),
                                                           zoneId, site.getId());
            if (zone != null) {
                // The singleton is fetched again on the worker before each use rather than relying
                // on an earlier initZoneController call.
                zoneController = PanelController.getInstance();
                zoneController.bypassZoneSilently(activity.getApplicationContext(), zone.getZoneID());

                // Update the individual zone details on the UI.
                zoneController.syncZoneDetailsForUi(activity.getApplicationContext(), zone.getZoneID());
            }
        }

        // Posted whether or not a zone was found, so after normal completion the dialog is
        // dismissed and the fragment's refresh resumes.
        activity.runOnUiThread(() -> hideBypassProgress(progressDialog));
    }

    /**
     * Yes-button handler for the bypass confirmation; it reads holder.zoneId when Yes is pressed
     * and starts the request on a fresh executor.
     */
    private void onConfirmBypass(ZoneViewHolder holder, DialogInterface dialog, int id) {
        resetExecutor();

        bypassZone(holder.zoneId);
    }

    private static void onCancelBypassCheck(View view, DialogInterface dialog, int id) {
        // Cancel the alert box and put the checkbox back to unchecked
        dialog.cancel();
        ((CheckBox) view).setChecked(false);
    }

    /**
     * Yes-button handler for the unbypass confirmation; it mirrors onConfirmBypass but sends an
     * unbypass.
     */
    private void onConfirmUnbypass(ZoneViewHolder holder, DialogInterface dialog, int id) {
        resetExecutor();

        unbypassZone(holder.zoneId);
    }

    private static void onCancelUnbypassCheck(View view, DialogInterface dialog, int id) {
        // Cancel the alert box and put the checkbox back to checked
        dialog.cancel();
        ((CheckBox) view).setChecked(true);
    }

    private static void onDismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    private void onBypassCheckClicked(CheckBox bypassCheckbox, View view) {
        // When getZoneBypassEnabled() is false, the click is undone and a restriction alert is
        // shown instead.
        if (site.getZoneBypassEnabled()) {
            // The checkbox's direct parent must be the RelativeLayout row root that getView tagged
            // with its holder, or these casts fail.
            RelativeLayout listItem = (RelativeLayout) view.getParent();
            ZoneViewHolder holder = (ZoneViewHolder) listItem.getTag();
            // A CheckBox has already toggled when its click listener runs, so a checked box means
            // the user has just asked for a bypass.
            if (((CheckBox) view).isChecked()) {
                // Check if the panel setting requires confirmation before bypassing zones.
                if (site.getConfirmStateChange()) {
                    // Not cancelable, so it closes only through Yes or No: Yes starts the bypass,
                    // and No unchecks the box again.
                    new AlertDialog.Builder(activity, ((SitesHome) activity).getDialogTheme())
                        .setTitle(activity.getApplicationContext().getResources().getString(R.string.confirm_state_change_title))
                        .setMessage(activity.getApplicationContext().getResources().getString(R.string.confirm_state_change_zone_message))
                        .setCancelable(false)
                        .setPositiveButton(activity.getApplicationContext().getResources().getString(R.string.yes),
                                           (dialog, id) -> onConfirmBypass(holder, dialog, id))
                        .setNegativeButton(activity.getApplicationContext().getResources().getString(R.string.no),
                                           (dialog, id) -> onCancelBypassCheck(view, dialog, id))
                        .show();
                } else {
                    // Without confirmation the request starts at once; resetExecutor runs first on
                    // every request, so a newer click discards any job still queued.
                    resetExecutor();

                    bypassZone(holder.zoneId);
                }
            } else { // Unbypassing the zone instead.
                // Check if the panel setting requires confirmation before unbypassing zones.
                if (site.getConfirmStateChange()) {
                    // Same dialog text as the bypass case; Yes starts the unbypass and No
                    // re-checks the box.
                    new AlertDialog.Builder(activity, ((SitesHome) activity).getDialogTheme())
                        .setTitle(activity.getApplicationContext().getResources().getString(R.string.confirm_state_change_title))
                        .setMessage(activity.getApplicationContext().getResources().getString(R.string.confirm_state_change_zone_message))
                        .setCancelable(false)
                        .setPositiveButton(activity.getApplicationContext().getResources().getString(R.string.yes),
                                           (dialog, id) -> onConfirmUnbypass(holder, dialog, id))
                        .setNegativeButton(activity.getApplicationContext().getResources().getString(R.string.no),
                                           (dialog, id) -> onCancelUnbypassCheck(view, dialog, id))
                        .show();
                } else {
                    resetExecutor();

                    unbypassZone(holder.zoneId);
                }
            }
        } else {
            // Not allowed to change checkbox state.
            bypassCheckbox.setChecked(!bypassCheckbox.isChecked());

            // Alert dialog with a single 'OK' button.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, ((SitesHome) activity).getDialogTheme());
            // Reached when zone bypass is disabled for the site; the checkbox has already been
            // flipped back above, so the row keeps its state while this alert explains why.
            builder.setTitle(activity.getApplicationContext().getResources().getString(R.string.attention));
            builder.setPositiveButton(R.string.ok,
                                      (dialog, id) -> onDismissDialog(dialog, id));
            builder.setMessage(activity.getApplicationContext().getResources().getString(R.string.zones_restricted));
            builder.show();
        }
    }

    /**
     * Unlike hideBypassProgress, it leaves pending alone; doUnbypassZone removes the unbypass
     * marker itself on the worker.
     */
    private void hideUnbypassProgress(ProgressDialog progressDialog) {
        progressDialog.dismiss();

        // The list needs to be updated with the change now.
        notifyDataSetChanged();

        ZonesFragment currentFragment = (ZonesFragment) ((SitesHome) activity).getSupportFragmentManager().findFragmentByTag("Zones Fragment");
        if (currentFragment != null)
            currentFragment.refreshPaused = false;
    }

    /**
     * Same sequence as doBypassZone, calling unbypassZone instead of bypassZoneSilently. The
     * marker is removed last, on the worker, which can happen before the posted hide step has run
     * on the UI thread.
     */
    private void doUnbypassZone(ProgressDialog progressDialog, long zoneId) {
        Zone zone;

        activity.runOnUiThread(() -> showUnbypassProgress(progressDialog));

        zone = ZoneAccess.Companion.findZoneBySiteAndZoneId(context.getApplicationContext(), zoneId, site.getId());
        if (zone != null) {
            zoneController = PanelController.getInstance();
            zoneController.unbypassZone(activity.getApplicationContext(), zone.getZoneID());

            // Update the individual zone details on the UI.
            zoneController.syncZoneDetailsForUi(activity.getApplicationContext(), zone.getZoneID());
        }

        activity.runOnUiThread(() -> hideUnbypassProgress(progressDialog));

        pending.remove(WAITING_ON_UNBYPASS_ZONE);
    }

    /**
     * Mirror of showBypassProgress, with the unbypassing message; it also pauses the zones
     * fragment's refresh until hideUnbypassProgress clears the flag.
     */
    private void showUnbypassProgress(ProgressDialog progressDialog) {
        // Display progress dialog while unbypassing the zone.
        progressDialog.setMessage(activity.getApplicationContext().getResources().getString(R.string.unbypassing_zone));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        ZonesFragment currentFragment = (ZonesFragment) ((SitesHome) activity).getSupportFragmentManager().findFragmentByTag("Zones Fragment");
        if (currentFragment != null)
            currentFragment.refreshPaused = true;
    }

    /**
     * Fetches the PanelController singleton ahead of use; the worker jobs fetch it again
     * themselves before each call.
     */
    void initZoneController() {
        zoneController = PanelController.getInstance();
    }

    /**
     * Supplies the bypass-permission and confirmation settings, the site id used to look up zones,
     * and the area list used for area names.
     */
    public void setSite(SyncEntry site) { this.site = site; }

    /**
     * Used for dialogs, runOnUiThread and the fragment lookup; the casts elsewhere require it to
     * be a SitesHome.
     */
    public void setActivity(Activity activity) { this.activity = activity; }

    /**
     * Reuses the passed view when there is one; otherwise it inflates a row and caches its child
     * views in a new holder. It then binds the zone at position. The constructor's context must be
     * an Activity, because inflation and the display lookup cast it.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ZoneViewHolder holder;

        if (view == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            view = inflater.inflate(R.layout.zones_list_row, parent, false);

            holder = new ZoneViewHolder();
            holder.nameLabel = view.findViewById(R.id.zoneNameLabel);
            holder.areaNameLabel = view.findViewById(R.id.zoneAreaNameLabel);
            holder.bypassCheckbox = view.findViewById(R.id.zoneBypassCheckbox);
            holder.statusLabel = view.findViewById(R.id.zoneStatusLabel);
            holder.alarmStatusLabel = view.findViewById(R.id.zoneStatusLabelWithAlarm);
            holder.inAlarmIcon = view.findViewById(R.id.zoneInAlarm);

            view.setTag(holder);
        } else {
            holder = (ZoneViewHolder) view.getTag();
        }

        holder.zoneId = zones.get(position).getZoneID();
        holder.nameLabel.setText(zones.get(position).getZoneName());
        // The area name is written only for area ids from 0 to AREA_MAX minus one, and only when a
        // site is set; in other cases this bind does not touch the label.
        if (zones.get(position).getAreaID() < SystemLimit.AREA_MAX.getLimit() && zones.get(position).getAreaID() >= 0) {
            if (site != null) {
                // The area id is used directly as an index into the site's area list, so the area
                // at index n is taken for area id n.
                Area area = site.getAreas().get((int) zones.get(position).getAreaID());
                holder.areaNameLabel.setText(area.getAreaName());
            }
        }
        // The checkbox mirrors getBypassed() on every bind, replacing any state the user toggled.
        holder.bypassCheckbox.setChecked(zones.get(position).getBypassed());
        // The icon is hidden by default and shown below only when getAlarmMemory() is true.
        holder.inAlarmIcon.setVisibility(View.INVISIBLE);
        // Only the NORMAL code gets green text and a green background; every other code, including
        // ones not named below, is shown in red.
        int zoneStatus = zones.get(position).getStatus();
        if (zoneStatus == DeviceState.NORMAL.getCode()) {
            holder.statusLabel.setTextColor(ContextCompat.getColor(context,
                                                                                                    R.color.zoneGreen));
            holder.alarmStatusLabel.setTextColor(ContextCompat.getColor(context,
                                                                                                    R.color.zoneGreen));
            //noinspection ResourceType
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.greenTransparent));
        } else {
            holder.statusLabel.setTextColor(ContextCompat.getColor(context, R.color.zoneRed));
            holder.alarmStatusLabel.setTextColor(ContextCompat.getColor(context,
                                                                                                    R.color.zoneRed));
            //noinspection ResourceType
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.redTransparent));
        }
        // For IN_ALARM the alarm label replaces the plain status label and the icon starts
        // blinking; the blink is started once and kept across rebinds while the holder's animation
        // is non-null.
        if (zoneStatus != DeviceState.IN_ALARM.getCode()) {
            holder.statusLabel.setVisibility(View.VISIBLE);
            holder.alarmStatusLabel.setVisibility(View.GONE);
            if (holder.blinkAnimation != null) {
                holder.inAlarmIcon.clearAnimation();
                holder.blinkAnimation = null;
            }
        } else {
            holder.alarmStatusLabel.setText(context.getString(R.string.zone_status_in_alarm));
            holder.statusLabel.setVisibility(View.INVISIBLE);
            holder.alarmStatusLabel.setVisibility(View.VISIBLE);
            if (holder.blinkAnimation == null) {
                holder.blinkAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fast_blink);
                holder.inAlarmIcon.startAnimation(holder.blinkAnimation);
            }
        }

        // A status code that matches none of these branches sets no text on this bind.
        if (zoneStatus == DeviceState.IN_ALARM.getCode())
            holder.statusLabel.setText(context.getString(R.string.zone_status_in_alarm));
        else if (zoneStatus == DeviceState.NORMAL.getCode())
            holder.statusLabel.setText(context.getString(R.string.zone_status_normal));
        else if (zoneStatus == DeviceState.TAMPER.getCode())
            holder.statusLabel.setText(context.getString(R.string.zone_status_tamper));
        else if (zoneStatus == DeviceState.OPEN.getCode())
            holder.statusLabel.setText(context.getString(R.string.zone_status_open));
        else if (zoneStatus == DeviceState.TROUBLE.getCode())
            holder.statusLabel.setText(context.getString(R.string.zone_status_trouble));

        // getAlarmMemory() overrides the layout above whatever the status code is. The status text
        // is copied into the alarm label.
        if (zones.get(position).getAlarmMemory()) {
            holder.inAlarmIcon.setVisibility(View.VISIBLE);
            holder.alarmStatusLabel.setText(holder.statusLabel.getText());
            holder.statusLabel.setVisibility(View.INVISIBLE);
            holder.alarmStatusLabel.setVisibility(View.VISIBLE);
        }

        // A new listener is set on every bind so the click acts on this row; v and
        // holder.bypassCheckbox are the same view.
        holder.bypassCheckbox.setOnClickListener(v -> onBypassCheckClicked(holder.bypassCheckbox, v));

        // Modify the row height based on screen density.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int displayDensity = dm.densityDpi;
        // Integer division: at 480 dpi the minimum is 480 / 7 = 68; at 160 dpi it is 22, so the
        // floor of 44 applies instead. Both values are passed to setMinimumHeight as pixels.
        int minimumListHeight = displayDensity / 7;
        if (minimumListHeight < 44) {
            view.setMinimumHeight(44);
        }
        else {
            view.setMinimumHeight(minimumListHeight);
        }

        return view;
    }

    /**
     * Stops the worker, trying to interrupt any running job, and clears the executor and
     * controller references.
     */
    void release() {
        executor.shutdownNow();
        executor = null;
        zoneController = null;
    }
}
