/*
 * Shows the stored sites as a list and keeps that list current while the fragment is started.
 * onCreateView renumbers the sites, builds the first list in normal mode and installs the sites
 * action bar. onStart starts a timer that submits refreshSiteStatuses to a single-thread executor
 * every minute, and one second later runs loadInstallerInfo on the UI thread. loadInstallerInfo
 * starts a plain thread that probes an installer-info URL through checkServerReachable. Both
 * background paths post refreshList back to the UI thread, which rebuilds the adapter from the
 * shared editMode and serverReachable flags; onStop cancels the timer and shuts the executor down.
 */
package au.com.caltezo.ifob_control;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import au.com.caltezo.ifobcontrol.R;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import app.sitedata.SyncEntry;

public class SitesHomeFragment extends Fragment {
    /**
     * This instance's list view. Each onCreateView call reassigns it.
     */
    private DynamicListView sitesListView;
    /**
     * Chooses the row layout and action bar in refreshList. The background installer check stops
     * and clears serverReachable while this is true.
     */
    private boolean editMode;
    /**
     * Written on the installer-check thread and read on the UI thread by refreshList. When true,
     * one null entry is appended after the sites.
     */
    private boolean serverReachable = false;

    private SiteListAdapter adapter;

    /**
     * Rebuilt from the repository by each refreshList. The same list object goes to both the
     * adapter and the list view.
     */
    private ArrayList<SyncEntry> sites;
    private Activity activity;
    /**
     * The parent passed to onCreateView, kept so refreshList can inflate action bar views with the
     * same parent.
     */
    private ViewGroup container;
    /**
     * Made in onStart and cancelled in onStop; a cancelled Timer cannot schedule again, so each
     * start needs a new one.
     */
    private Timer refreshTimer;
    private ExecutorService executor;

    /**
     * Returns true only when the connection opens and the server answers 200. Any exception,
     * including from openConnection or the cast, gives false, and the connect timeout is 5000 ms.
     */
    private boolean isUrlReachable(URL url) {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            try {
                urlConnection.setDoInput(false);
                urlConnection.setDoOutput(false);
                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty("Content-Type",
                        "application/html");
                urlConnection.setRequestProperty("Cache-Control", "no-cache");
                urlConnection.setConnectTimeout(5000);
                urlConnection.connect();
                return urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK;
            } catch (Exception e) {
                return false;
            } finally {
                // Runs after either return in the inner block, so the connection is released
                // whether the request succeeded or failed.
                urlConnection.disconnect();
            }
        } catch (Exception e) {
            return false;
        }
    }

    private void onSetupNewSiteClicked(View view) {
        ((SitesHome) activity).addNewSite();
    }

    /**
     * Runs off the UI thread because the request blocks. A failed probe leaves serverReachable as
     * loadInstallerInfo set it (false), but the list is still refreshed.
     */
    private void checkServerReachable(URL url) {
        if ( !isVisible() ) return;
        if ( editMode ) return;
        if ( isUrlReachable(url) ) {
            serverReachable = true;
        }
        // Visibility and edit mode can change while the request is in progress. Checking again
        // after it returns keeps a stale true from adding the extra row.
        if ( !isVisible() ) {
            serverReachable=false;
            return;
        }
        if ( editMode ) {
            serverReachable=false;
            return;
        }
        activity.runOnUiThread(this::refreshList);
    }

    /* check the status of all sites, if appropriate */
    private void refreshSiteStatuses() {
        boolean needToRefreshAdapters = false;

        // Runs on the executor. It loads every site fresh from the repository each tick and saves
        // each site that reaches the check below.
        for (SyncEntry site : SiteRepository.Companion.loadAllSites(activity)) {
            if ( site == null ) continue;
            if ( site.getDeviceIndex() == RegistrationStatus.NOT_REGISTERED.getCode() ) continue;
            // A null setting counts as disabled. The value is changed only on the in-memory entry,
            // because the continue on the next line skips the save.
            if ( site.getStatusCheckEnabled() == null) site.setStatusCheckEnabled(false);
            if ( site.getStatusCheckEnabled() == false ) continue;
            // A nonzero notification count marks the site as changed only once. For example, 2
            // notifications with statusChanged false set it true and request a redraw, while a
            // later tick with statusChanged already true saves but does not redraw.
            int status = SiteNotificationHelper.countBySite(activity.getApplicationContext(), site.getId());
            if ( status != 0 ) {
                if ( site.getStatusChanged() == false ) {
                    site.setStatusChanged(true);
                    needToRefreshAdapters=true;
                }
            }
            SiteRepository.Companion.saveSite(activity.getApplicationContext(), site);
        }

        if ( needToRefreshAdapters ) {
            // Runs on the executor; refreshList touches views, so it is posted to the UI thread.
            activity.runOnUiThread(this::refreshList);
        }

    }

    public static SitesHomeFragment newInstance() {
        SitesHomeFragment sectionFragment = new SitesHomeFragment();

        Bundle args = new Bundle();
        // Read back in onAttach to select the navigation item.
        args.putInt("section_number", 0);

        sectionFragment.setArguments(args);

        return sectionFragment;
    }

    /**
     * Runs on the UI thread, from the timer task or from resetEditMode. It clears the flag first,
     * so the extra row stays hidden until a new probe succeeds. With no registered site it returns
     * and the flag stays false.
     */
    private void loadInstallerInfo() {
        this.serverReachable = false;
        ArrayList<SyncEntry> sites = new ArrayList<SyncEntry>(SiteRepository.Companion.getSitesOrderedByPanel(this.activity.getApplicationContext()));
        SyncEntry site = null;
        String url;
        URL myalarmUrl;

        // Obtain the first registered site
        for (int i = 0; i < sites.size() && site == null; i++) {
            // Sites come in panel order, so the first one whose device index is not the
            // unregistered code is chosen.
            SyncEntry firstSite = sites.get(i);
            if (firstSite.getDeviceIndex() != RegistrationStatus.NOT_REGISTERED.getCode()) {
                site = firstSite;
            }
        }
        if (site == null)  {
            return;
        }

        // Get URL
        url = this.getString(R.string.url_myalarm_sites_installer_info);

        // Sites on the test or EU server use their own URL resource; every other server value
        // keeps the default.
        if ( site.getServer() == ServerEnvironment.MYALARM_TEST.getCode() ) {
            url = this.getString(R.string.url_myalarm_sites_installer_info_test);
        } else if ( site.getServer() == ServerEnvironment.MYALARM_PROD_EU.getCode() ) {
            url = this.getString(R.string.url_myalarm_sites_installer_info_eu);
        }
        try {
            // The serial is appended as-is: serial ABC1 gives url + "?serial=ABC1", with no URL
            // encoding.
            myalarmUrl = new URL( url + "?serial=" + site.getSerialNumber());
        } catch (MalformedURLException e) {
            this.serverReachable = false;
            return;
        }

        // Execute
        new Thread(() -> this.checkServerReachable(myalarmUrl)).start();
    }

    // called by auto-refresh timer
    private void refreshInBackground() {
        // The timer can still fire around the stop in onStop. A submit to a shut-down executor
        // throws RejectedExecutionException, and that tick is simply dropped.
        if ( executor != null && !executor.isShutdown() ) {
            try {
                executor.submit(this::refreshSiteStatuses);
            } catch (RejectedExecutionException e) {}
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The activity sets this flag. The broadcast is sent once and the flag is cleared, so
        // later starts do not reconnect again without another pause.
        if ( ((SitesHome) this.activity).wasPaused ) {
            // call IFOB to connect via autoConnect method
            LocalBroadcastManager.getInstance(this.activity.getApplicationContext()).sendBroadcast(new Intent("autoConnect"));
            // reset flag
            ((SitesHome) this.activity).wasPaused=false;
        }

        ((IfobControl)this.activity.getApplication()).resetState();
        ((IfobControl)this.activity.getApplication()).refreshState();

        this.refreshTimer = new Timer();
        // A new single-thread executor means status checks never overlap, and each one waits for
        // the previous one to finish.
        this.executor = Executors.newSingleThreadExecutor();
        this.refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Starts with delay 0, so the first status check runs as soon as the fragment
                // starts, then every 60000 ms.
                refreshInBackground();
            }
        }, 0, 1 * 60 * 1000L);

        this.editMode = false;
        sitesListView.setInEditMode(false);
        // Runs with the serverReachable value left from before. The installer check scheduled
        // below may add the extra row about a second later.
        this.refreshList();

        //
        // Obtain & render installer information
        //
        // On the refresh timer, which onStop cancels and onStart makes again.
        this.refreshTimer.schedule(new TimerTask() {
            private void loadInstallerInfoIfVisible() {
                if (isVisible()) {
                    loadInstallerInfo();
                }
            }

            @Override
            public void run() {
                // The timer fires on its own thread. The task moves to the UI thread before it
                // checks isVisible or calls loadInstallerInfo, which then starts its own network
                // thread.
                activity.runOnUiThread(() -> loadInstallerInfoIfVisible());
            }
        }, 1000L);

    }

    @Override
    public void onStop() {
        super.onStop();
        // refreshTimer is null only if onStart has never run on this instance.
        if ( this.refreshTimer != null ) {
            this.refreshTimer.cancel();
            this.refreshTimer.purge();
        }
        // shutdownNow interrupts a refresh in progress and discards queued ones. onStart creates
        // its own executor on the next start.
        this.executor.shutdownNow();
        this.executor = null;
        this.executor = Executors.newSingleThreadExecutor();
    }

    void enableEditMode() {

        // While editMode is true, both the status refresh path and the installer check stop before
        // they post a redraw of their own.
        this.editMode=true;
        // Edit mode drops the extra row. resetEditMode re-runs the installer check to restore
        // it.
        this.serverReachable=false;
        this.refreshList();

    }

    void resetEditMode() {

        // The list is redrawn first without the extra row. loadInstallerInfo may add it back once
        // its probe answers.
        this.editMode=false;
        this.refreshList();
        this.loadInstallerInfo();

    }

    /**
     * Builds a new adapter each call, so the current rows always come straight from the
     * repository. The returned count is a separate repository query and does not include the
     * appended null entry.
     */
    long refreshList() {
        this.sites = new ArrayList<SyncEntry>(SiteRepository.Companion.getSitesOrderedByPanel(this.activity.getApplicationContext()));

        if ( serverReachable ) {
            // The adapter and list view then get a list whose last element is null.
            sites.add(null);
        }

        if (this.editMode) {

            // Edit mode uses the editing row layout. Otherwise the normal row layout is used.
            adapter = new SiteListAdapter(activity, R.layout.sites_list_editing_row, sites);

        } else {

            adapter = new SiteListAdapter(activity, R.layout.sites_list_row, sites);

        }

        adapter.setActivity(this.activity);

        sitesListView.setAdapter(adapter);
        sitesListView.setSiteList(sites);
        sitesListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        sitesListView.setInEditMode(this.editMode);

        // The two branches differ only in the inflated action bar layout. Both set the same page
        // title.
        if (this.editMode) {
            View customView = activity.getLayoutInflater().inflate(R.layout.action_bar_site_settings, container, false);
            ActionBar actionBar;
            ActionBar.LayoutParams layoutParams;

            actionBar = ((SitesHome) this.activity).getSupportActionBar();
            layoutParams = new ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.START | Gravity.CENTER_VERTICAL);
            if (actionBar != null) {
                actionBar.setCustomView(customView, layoutParams);

                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

                // After setCustomView the custom view sits inside the action bar's Toolbar.
                // Zeroing the insets lets it fill the full width.
                Toolbar parent = (Toolbar) customView.getParent();
                parent.setContentInsetsRelative(0, 0);

                ((TextView) actionBar.getCustomView().findViewById(R.id.pageName)).setText(this.activity.getApplicationContext().getString(R.string.title_section_sites_home));
                actionBar.setElevation(0);
            }
        } else {
            View customView = activity.getLayoutInflater().inflate(R.layout.action_bar_sites_home, container, false);
            ActionBar actionBar;
            ActionBar.LayoutParams layoutParams;

            actionBar = ((SitesHome) this.activity).getSupportActionBar();
            layoutParams = new ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.START | Gravity.CENTER_VERTICAL);
            if (actionBar != null) {
                actionBar.setCustomView(customView, layoutParams);

                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

                Toolbar parent = (Toolbar) customView.getParent();
                parent.setContentInsetsRelative(0, 0);

                ((TextView) actionBar.getCustomView().findViewById(R.id.pageName)).setText(this.activity.getApplicationContext().getString(R.string.title_section_sites_home));
                actionBar.setElevation(0);
            }

        }

        // Asks the activity to rebuild its options menu, which it does after every mode switch and
        // every redraw.
        this.activity.invalidateOptionsMenu();

        return SiteRepository.Companion.countSites(this.activity.getApplicationContext());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Reads the section number that newInstance stored and highlights the matching navigation
        // item in the hosting activity.
        if (context instanceof SitesHome) {
            SitesHome home = (SitesHome) context;
            if (getArguments() != null) {
                home.selectNavigationItem(getArguments().getInt("section_number"));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View fragView;
        ActionBar actionBar;

        ActionBar.LayoutParams layoutParams;

        // Every other method uses activity and sitesListView, so onCreateView has to run before
        // onStart or any refresh.
        this.activity = this.getActivity();

        fragView = layoutInflater.inflate(R.layout.fragment_sites_home, viewGroup, false);
        sitesListView = fragView.findViewById(R.id.sitesListView);

        // Renumber the Sites table
        // Renumbering runs before the ordered list is read, so the list uses the new numbers.
        SiteRepository.Companion.renumberSites(this.activity.getApplicationContext());

        // Set up the data entry array(s)
        this.sites = new ArrayList<SyncEntry>(SiteRepository.Companion.getSitesOrderedByPanel(this.activity.getApplicationContext()));

        // The first view always uses the normal layout without the extra row. onStart then redraws
        // it with the current flags.
        adapter = new SiteListAdapter(activity, R.layout.sites_list_row, sites);
        adapter.setActivity(this.activity);

        sitesListView.setAdapter(adapter);
        sitesListView.setSiteList(sites);
        sitesListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        sitesListView.setInEditMode(false);

        this.activity.invalidateOptionsMenu();

        this.container = viewGroup;

        View customView = this.activity.getLayoutInflater().inflate(R.layout.action_bar_sites_home, viewGroup, false);
        actionBar = ((SitesHome) this.activity).getSupportActionBar();
        layoutParams = new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.START | Gravity.CENTER_VERTICAL);
        if (actionBar != null) {
            actionBar.setCustomView(customView, layoutParams);

            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            Toolbar parent = (Toolbar) customView.getParent();
            parent.setContentInsetsRelative(0, 0);

            ((TextView) actionBar.getCustomView().findViewById(R.id.pageName)).setText(this.activity.getApplicationContext().getString(R.string.title_section_sites_home));
            actionBar.setElevation(0);
        }

        Button btn = fragView.findViewById(R.id.setupNewSiteButton);
        // The click listener is set only when the inflated layout contains this button.
        if (btn != null)
            btn.setOnClickListener(this::onSetupNewSiteClicked);


        // Sets the window background for the whole activity, not just this fragment's view.
        this.activity.getWindow().setBackgroundDrawable(ResourcesCompat.getDrawable(this.getResources(), R.drawable.black_mesh_background, this.activity.getTheme()));
        NotificationManager manager = (NotificationManager) this.activity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification this app has posted each time the view is created.
        if (manager != null)
            manager.cancelAll();
        return fragView;
    }
}
