package au.com.caltezo.ifob_control;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import au.com.caltezo.ifobcontrol.R;

import app.sitedata.SyncEntry;

import androidx.appcompat.app.ActionBar;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Shows the installer info page for the current site in a WebView. While the fragment is started,
 * a timer also queues a session refresh every 10 seconds on a single-thread executor.
 */
public class SiteInstallerInfoFragment extends Fragment {

    private ExecutorService executor;
    /**
     * Holds one marker byte for each refresh that has been submitted and not yet finished. An
     * empty queue means a new refresh may be queued.
     */
    private final LinkedBlockingQueue<Byte> pendingTasks;
    private Timer refreshTimer;
    private Activity activity;
    private SyncEntry site;
    private PanelController controller;

    public SiteInstallerInfoFragment() {
        executor = Executors.newSingleThreadExecutor();
        pendingTasks = new LinkedBlockingQueue<>();
    }

    private TimerTask createRefreshTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread. A shut-down executor is replaced, and its markers are
                // dropped because the tasks they stood for will never run.
                if (executor == null || executor.isTerminated() || executor.isShutdown()) {
                    executor = Executors.newSingleThreadExecutor();
                    pendingTasks.clear();
                }

                // Queue a refresh only when none is outstanding, so slow refreshes do not pile up
                // every 10 seconds.
                if (pendingTasks.size() == 0) {
                    scheduleRefresh();
                }
            }
        };
    }

    /**
     * Runs on the executor thread. The session is cleared and trouble rechecked only when a site,
     * an activity and a positive session id all exist. The marker is removed either way, so the
     * next tick can schedule again.
     */
    private void finishRefresh() {
        if (site != null && activity != null && PanelController.getSessionId() > 0) {
            TroubleService.Companion.clearTroubles(this.activity.getApplicationContext());
            site.getTroubles().clear();
            controller.checkPanelTrouble(this.activity.getApplicationContext());
        }
        pendingTasks.remove((Byte.valueOf((byte) 0)));
    }

    public static SiteInstallerInfoFragment newInstance() {
        SiteInstallerInfoFragment fragment = new SiteInstallerInfoFragment();
        Bundle args = new Bundle();
        //TODO: use constants for this
        args.putInt("section_number", 9);
        fragment.setArguments(args);
        return fragment;
    }

    private void scheduleRefresh() {
        if (executor != null && !executor.isShutdown()) {
            // The marker is added before submission, so a task that ends at once still removes it.
            pendingTasks.add((byte) 0);
            executor.submit(() -> finishRefresh());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshTimer = new Timer();
        // The first refresh runs immediately, then one runs every 10000 ms.
        refreshTimer.schedule(createRefreshTask(), 0, 10000);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stops the timer and interrupts any running refresh. If onStart runs again, the next
        // timer tick rebuilds the executor.
        if (refreshTimer != null){
            refreshTimer.cancel();
            refreshTimer.purge();
        }
        executor.shutdownNow();
        ((SitesHome) activity).setAutoRestart(true);
    }

    public void setSite(SyncEntry site){
        this.site = site;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a SitesHome parent highlights the navigation item, using the section_number of 9
        // set in newInstance.
        if (context instanceof SitesHome) {
            SitesHome sitesHomeParent = (SitesHome) context;
            if (getArguments() != null) {
                sitesHomeParent.selectNavigationItem(getArguments().getInt("section_number"));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_site_installer_info_activity, container, false);
        WebView webView = rootView.findViewById(R.id.webView);
        activity = getActivity();

        View viewActionBar;
        ActionBar.LayoutParams layoutActionBar;
        ActionBar actionBar = null;

        if (activity != null) {
            controller = PanelController.getInstance();
        }

        // to get custom layout on the action bar
        if (PanelController.getSessionId() == 0 || PanelController.getSessionId() == -1) {
            // A session id of 0 or -1 selects the messages action bar layout; any other id selects
            // the site layout.
            viewActionBar = getActivity().getLayoutInflater().inflate(R.layout.action_bar_site_messages, container, false);
        } else {
            viewActionBar = activity.getLayoutInflater().inflate(R.layout.action_bar_site, container, false);
        }
        actionBar = ((SitesHome)activity).getSupportActionBar();
        layoutActionBar = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START | Gravity.CENTER_VERTICAL);

        if (actionBar != null) {
            actionBar.setCustomView(viewActionBar, layoutActionBar);
            // With no session, the custom view is shown without the up indicator.
            if (PanelController.getSessionId() == 0 || PanelController.getSessionId() == -1) {
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            } else {
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
            }

            ((Toolbar) viewActionBar.getParent()).setContentInsetsRelative(0,0);
            String url = getString(R.string.url_myalarm_installer_info);
            if (this.site != null) {
                ((TextView) actionBar.getCustomView().findViewById(R.id.siteName)).setText(this.site.getSiteName());
                // The site's server code selects the test or EU page. Any other code keeps the
                // default URL.
                if (site.getServer() == ServerEnvironment.MYALARM_TEST.getCode()) {
                    url = getString(R.string.url_myalarm_installer_info_test);
                } else if (site.getServer() == ServerEnvironment.MYALARM_PROD_EU.getCode()) {
                    url = getString(R.string.url_myalarm_installer_info_eu);
                }
                // The page loads only when a site is set, with the site serial number passed as the
                // serial query parameter.
                webView.loadUrl(url + "?serial=" + this.site.getSerialNumber());
            }

            actionBar.getCustomView().findViewById(R.id.siteName).setVisibility(View.VISIBLE);
            ((TextView) actionBar.getCustomView().findViewById(R.id.pageName)).setText(activity.getApplicationContext().getString(R.string.title_section_site_installer_info));
            ((TextView) actionBar.getCustomView().findViewById(R.id.pageName)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            actionBar.setElevation(0);
        }

        activity.invalidateOptionsMenu();

        return rootView;
    }
}
