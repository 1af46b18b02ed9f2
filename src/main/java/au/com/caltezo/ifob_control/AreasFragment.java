/*
 * Shows a site's in-use areas in a list and keeps their state current from the panel through the
 * shared PanelController. onCreateView fills the adapter from stored site data and hides the list.
 * onStart submits a load job to the adapter's executor, which syncs panel state, rereads area
 * names if needed, reads each area's flags, stops the connection and redraws on the UI thread. It
 * then starts a 10 s timer that submits refresh jobs. Each job adds its marker to pendingOps when
 * submitted and removes it when done, so the timer skips a round while anything is queued.
 */
package au.com.caltezo.ifob_control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import au.com.caltezo.ifobcontrol.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

import app.sitedata.Area;
import app.sitedata.SyncEntry;

/**
 * Areas tab for a site: one row per area in use, in the site's area order, so that a row's area
 * number is also its index in the site's area list. Panel work runs on the adapter's
 * single-thread executor, and results are posted back to the UI thread.
 */
public class AreasFragment extends Fragment {
    /**
     * Markers in areaAdapter.pendingOps for this fragment's jobs. The adapter's area commands use
     * 2 to 5.
     */
    private static final byte JOB_LOAD_AREAS = 0;
    /**
     * Both markers are removed only at the end of their task, so a long task keeps timer rounds
     * from stacking up.
     */
    private static final byte JOB_REFRESH_AREAS = 1;

    /**
     * Never reset to false here, so after onStop this instance never sends the closing broadcast
     * again.
     */
    private boolean viewDestroyed = false;

    private ListView areasList;
    private RelativeLayout loadingLayout;
    private ProgressBar loadingBar;
    private SyncEntry site;
    private AreaAdapter areaAdapter;
    private PanelController connection;
    private Activity activity;

    /**
     * Created in startRefreshTimer and cancelled by onStop or by a refresh that finds no session.
     */
    private Timer refreshTimer;

    /**
     * Runs every 10 s. It recreates the executor if it was shut down, then queues a refresh only
     * while no area command, door or output request and no earlier refresh is pending.
     */
    private TimerTask createRefreshTask() {
        return new TimerTask() {
            @Override
            public void run() {
                if (areaAdapter.executor == null || areaAdapter.executor.isTerminated() || areaAdapter.executor.isShutdown()) {
                    // A new executor starts with no jobs, so stale markers are cleared; otherwise
                    // the check below would fail on every later round.
                    areaAdapter.executor = Executors.newSingleThreadExecutor();
                    areaAdapter.pendingOps.clear();
                }
                // For example, with marker 0 still held by a slow first load, size() is 1 and this
                // round does nothing; the next check comes 10 s later.
                if (areaAdapter.pendingOps.size() == 0 && areaAdapter.isAreaCommandIdle() && areaAdapter.isIoIdle()) {
                    submitRefreshTask();
                }
            }
        };
    }

    /**
     * The site's areas that are in use, in the site's order.
     */
    private ArrayList<Area> loadAreas() {
        ArrayList<Area> areas = new ArrayList<>();
        for (Area area : site.getAreas()) {
            if (area.getInUse()) {
                areas.add(area);
            }
        }
        return areas;
    }

    /**
     * Runs on the executor. It reads each shown area's state and whether the panel has any trouble
     * (which shows the rows' trouble buttons), stops the connection and redraws the list.
     */
    private void refreshAreas() {
        Context context = activity.getApplicationContext();
        ArrayList<Area> areas = loadAreas();
        for (Area area : areas) {
            // Checked for each area, so once the session ends or the executor shuts down, the
            // remaining areas are skipped.
            if (PanelController.getSessionId() > 0 && !areaAdapter.executor.isShutdown()) {
                // Each area's flags are read in turn over the one shared connection, in the site's
                // area order.
                connection.refreshAreaFlags(context, area.getAreaID());
            }
        }
        boolean trouble = connection.checkPanelTrouble(context);
        connection.stopConnection();
        // areas and trouble are captured here, so the UI thread draws exactly what this pass read,
        // even if the site's list changes meanwhile.
        activity.runOnUiThread(() -> showAreas(areas, trouble));
    }

    /**
     * Runs on the executor. The site's groups are checked first; when the panel's areas changed
     * and have not been read since, the areas in use and their names are read again. The site is
     * marked synced only if every area's names were read.
     */
    private void updateAreaState() {
        if (site != null) {
            Context context = activity.getApplicationContext();
            // Runs on every load, whether or not the areas are reread.
            connection.syncPanelState(context, site.getDoorsEnabled(), site.getOutputsEnabled());
            if (site.getAreasChanged() && !site.getAreasSynced()) {
                // A false result leaves both site flags as they are, so the next load tries the
                // reread again.
                if (connection.loadAreasForUi(activity, loadingBar)) {
                    boolean areasSynced = true;
                    for (Area area : loadAreas()) {
                        // no further area is read once one has failed
                        if (areasSynced && !connection.updateAreaAttributes(context, area.getAreaID())) {
                            // For areas 1, 2 and 3 with a failure on 2, area 3 is not requested
                            // and the site stays unsynced, so the next load repeats all three.
                            areasSynced = false;
                        }
                    }
                    if (areasSynced) {
                        site.setAreasChanged(false);
                        site.setAreasSynced(true);
                        // The flags are persisted so a later load does not reread the names.
                        SiteRepository.Companion.saveSite(context, site);
                    }
                }
            }
            // Runs even when the reread fails, so the list is still redrawn with the stored names.
            refreshAreas();
        }
    }

    /**
     * Runs on the executor. While the session is live it loads the areas; otherwise, unless the
     * view is gone, it notifies the activity. Marker 0 is always cleared.
     */
    private void loadAreasTask() {
        if (PanelController.getSessionId() > 0) {
            updateAreaState();
            // The timer starts only here, after a load with a live session, so refreshes never
            // begin without a first load.
            activity.runOnUiThread(this::startRefreshTimer);
        } else if (!viewDestroyed) {
            // The activity is told the session is gone; the list stays hidden since the timer is
            // not started.
            LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(new Intent("closingConnectionFromFragment"));
        }
        areaAdapter.pendingOps.remove(JOB_LOAD_AREAS);
    }

    /**
     * Runs on the executor every 10 s. Without a live session, and before the view is gone, it
     * notifies the activity and stops the timer. Marker 1 is always cleared.
     */
    private void refreshAreasTask() {
        if (PanelController.getSessionId() > 0) {
            refreshAreas();
        } else if (!viewDestroyed) {
            LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(new Intent("closingConnectionFromFragment"));
            // cancel plus purge drops this and any scheduled timer task; refreshes stop until a
            // new load starts the timer.
            refreshTimer.cancel();
            refreshTimer.purge();
        }
        // Removed last, so the timer sees this job as pending for its whole run.
        areaAdapter.pendingOps.remove(JOB_REFRESH_AREAS);
    }

    /**
     * Runs on the UI thread after the first load. It reveals the list and starts the refresh after
     * 10 s, then every 10 s.
     */
    private void startRefreshTimer() {
        loadingLayout.setVisibility(View.GONE);
        areasList.setVisibility(View.VISIBLE);
        // Each call makes a fresh Timer, since a cancelled Timer cannot be scheduled again.
        refreshTimer = new Timer();
        refreshTimer.schedule(createRefreshTask(), 10000, 10000);
    }

    private void showAreas(ArrayList<Area> areas, boolean trouble) {
        areaAdapter.setTroubleButtonsVisible(trouble);
        // Clearing and then adding all keeps row order equal to the site's area order.
        areaAdapter.clear();
        areaAdapter.addAll(areas);
        areaAdapter.notifyDataSetChanged();
    }

    private void submitLoadTask() {
        if (areaAdapter.executor != null && !areaAdapter.executor.isShutdown()) {
            // Nothing is queued, and no marker added, when the executor is missing or shut down.
            areaAdapter.executor.submit(this::loadAreasTask);
            areaAdapter.pendingOps.add(JOB_LOAD_AREAS);
        }
    }

    private void submitRefreshTask() {
        if (areaAdapter.executor != null && !areaAdapter.executor.isShutdown()) {
            areaAdapter.executor.submit(this::refreshAreasTask);
            areaAdapter.pendingOps.add(JOB_REFRESH_AREAS);
        }
    }

    /**
     * Returns a new instance of this fragment for section number 1.
     */
    public static AreasFragment newInstance() {
        AreasFragment fragment = new AreasFragment();
        Bundle args = new Bundle();
        // onAttach reads this number to select the navigation entry.
        args.putInt("section_number", 1);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Call this before onCreateView. While site is null the list stays empty.
     */
    public void setSite(SyncEntry site) {
        this.site = site;
    }

    /**
     * Gets the shared PanelController, recreates the executor if it is unusable and queues a load.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Taken on every start because onStop sets connection to null.
        connection = PanelController.getInstance();
        if (isVisible()) {
            loadingLayout.setVisibility(View.VISIBLE);
        }
        // A fragment coming back from onStop may find the executor shut down; a new one is made
        // and old markers dropped so load and timer jobs can run.
        if (areaAdapter.executor == null || areaAdapter.executor.isTerminated() || areaAdapter.executor.isShutdown()) {
            areaAdapter.executor = Executors.newSingleThreadExecutor();
            areaAdapter.pendingOps.clear();
        }
        submitLoadTask();
    }

    /**
     * Stops the timer and releases the adapter. viewDestroyed then keeps pending tasks from
     * sending the closing broadcast.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
        }
        // The adapter is released before the list is cleared, and the list is hidden so a restart
        // reveals it only after the next load.
        areaAdapter.release();
        connection = null;
        viewDestroyed = true;
        areaAdapter.clear();
        areasList.setVisibility(View.GONE);
        ((SitesHome) activity).setAutoRestart(true);
    }

    /**
     * When attached to SitesHome, selects this fragment's navigation entry using the
     * section_number set by newInstance.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SitesHome) {
            SitesHome home = (SitesHome) context;
            // Without arguments, as when not built by newInstance, no entry is selected.
            if (getArguments() != null) {
                home.selectNavigationItem(getArguments().getInt("section_number"));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        // activity is cached here and used later by executor jobs, so it is set before onStart
        // submits any job.
        View rootView = inflater.inflate(R.layout.fragment_site_areas_activity, container, false);

        areasList = rootView.findViewById(R.id.areasListView);
        loadingLayout = rootView.findViewById(R.id.loadingAreasProgressBarLayout);
        loadingBar = rootView.findViewById(R.id.loadingAreasProgressBar);

        // The stored areas fill the adapter at once. The list stays hidden until
        // startRefreshTimer shows it.
        ArrayList<Area> areas = new ArrayList<>();
        if (site != null) {
            areas = loadAreas();
        }
        // The adapter owns the executor and pendingOps used by every job in this fragment.
        areaAdapter = new AreaAdapter(activity, areas);
        areaAdapter.setActivity(activity);
        if (site != null) {
            areaAdapter.setSite(site);
        }
        areasList.setAdapter(areaAdapter);
        areasList.setVisibility(View.INVISIBLE);

        // The custom action bar shows the site name and the page title.
        View actionBarView = activity.getLayoutInflater().inflate(R.layout.action_bar_site, container, false);
        ActionBar actionBar = ((SitesHome) activity).getSupportActionBar();
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.START | Gravity.CENTER_VERTICAL
        );

        if (actionBar != null) {
            actionBar.setCustomView(actionBarView, params);
            // The custom view plus the up arrow replaces the default title.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
            ((Toolbar) actionBarView.getParent()).setContentInsetsRelative(0, 0);
            if (site != null) {
                TextView siteName = actionBar.getCustomView().findViewById(R.id.siteName);
                siteName.setText(site.getSiteName());
            }
            actionBar.getCustomView().findViewById(R.id.siteName).setVisibility(View.VISIBLE);
            TextView pageName = actionBar.getCustomView().findViewById(R.id.pageName);
            pageName.setText(activity.getApplicationContext().getString(R.string.title_section_site_areas));
            actionBar.setElevation(0f);
        }
        ((SitesHome) activity).getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).setMenuVisibility(true);
        activity.invalidateOptionsMenu();

        return rootView;
    }
}
