/*
 * Shows one site's troubles and keeps refreshing them from the panel session. onStart makes sure
 * the adapter has a live single-thread executor and queues a first load, and loadTroubles then
 * fetches, reveals the list and starts a Timer. Each tick queues a reload only when the adapter's
 * pendingOps queue is empty. fetchTroubles clears the cached troubles, asks PanelController to
 * load fresh ones, reads them back through TroubleService and posts either the list or a dialog to
 * the UI thread. onStop cancels the timer, shuts the executor down and marks the connection
 * closed, which silences the closing broadcast sent when the session id is not positive.
 */
package au.com.caltezo.ifob_control;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import au.com.caltezo.ifobcontrol.R;

import androidx.appcompat.app.ActionBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

import app.sitedata.SyncEntry;
import app.sitedata.Trouble;

public class TroublesFragment extends Fragment {

    private RelativeLayout loadingLayout;
    private AlertDialog noTroublesDialog;

    /**
     * Static, so one value is shared by every instance and outlives view recreation; setSite
     * writes it and onCreateView and fetchTroubles read it.
     */
    private static SyncEntry site;
    private PanelController connection;
    /**
     * Becomes true in onStop and is read on the executor thread to decide whether the closing
     * broadcast is still sent.
     */
    private boolean connectionClosed = false;

    private Timer refreshTimer;
    private ArrayList<ProgressDialog> progressDialogs;
    private Activity activity;
    private TroubleListAdapter adapter;
    private ListView troublesListView;

    /**
     * True between onStart and onStop; unlike Fragment.isVisible() it does not depend on the view
     * being attached, and it gates both the dialog and starting the timer.
     */
    private boolean visible;

    /**
     * Must run on the UI thread. The dialog is built only while the field is null, so it appears
     * at most once per instance, and only while the screen is started; OK leads on to the areas
     * screen.
     */
    private void showNoTroublesDialog() {
        adapter.clear();
        if (noTroublesDialog == null && visible) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, ((SitesHome)activity).getDialogTheme());
            alertDialogBuilder.setTitle(activity.getApplicationContext().getResources().getString(R.string.attention));
            alertDialogBuilder
                    .setPositiveButton(R.string.ok, (dialog, id) -> {
                        dialog.dismiss();
                        ((SitesHome)activity).showAreas();
                    });
            alertDialogBuilder.setMessage(activity.getApplicationContext().getResources().getString(R.string.no_troubles_events));
            noTroublesDialog = alertDialogBuilder.create();
            noTroublesDialog.show();
        }
    }

    /**
     * Called on the UI thread from fetchTroubles; the adapter's seen state is reset together with
     * its contents before the new list goes in.
     */
    private void showTroubles(ArrayList<Trouble> troubles) {
        adapter.clear();
        adapter.clearSeen();
        adapter.addAll(troubles);
        adapter.notifyDataSetChanged();
    }

    public static TroublesFragment newInstance() {
        TroublesFragment fragment = new TroublesFragment();
        Bundle args = new Bundle();
        // Read back in onAttach to select navigation item 5.
        args.putInt("section_number", 5);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Token 0 in pendingOps marks a pending load and is removed when loadTroubles ends. The refresh
     * task checks the queue size, so a pending token holds back further reloads.
     */
    private void scheduleLoad() {

        // After onStop shuts the executor down, submit would throw RejectedExecutionException, so
        // nothing is queued and no token is left behind.
        if(adapter.executor != null && !adapter.executor.isShutdown()) {
            adapter.pendingOps.add((byte) 0);
            adapter.executor.submit(this::loadTroubles);
        }
    }

    private void scheduleReload() {
        if(adapter.executor != null && !adapter.executor.isShutdown()) {
            // Token 1 marks a queued reload and is removed by runReloadTask once the fetch
            // returns.
            adapter.pendingOps.add((byte) 1);
            adapter.executor.submit(this::runReloadTask);
        }
    }

    private void fetchTroubles() {
        // Cached troubles, including each one the site already holds, are dropped first so the
        // read-back below holds only what this panel load stored.
        TroubleService.Companion.clearTroubles(activity.getApplicationContext());

        if(site != null) {

            for (Trouble trouble : site.getTroubles()) {
                TroubleService.Companion.deleteTrouble(activity.getApplicationContext(), trouble.getId());
            }
        }

        // With a session id of zero or less, the closing broadcast is sent and refreshing stops.
        // connectionClosed, set in onStop, suppresses this.
        if (PanelController.getSessionId() > 0 ) {
            connection = PanelController.getInstance();
            // The troubles are read from TroubleService after this call, so the panel load has to
            // have stored them before it returns; the connection is stopped before that read.
            connection.loadTroubles(activity.getApplicationContext());
            connection.stopConnection();

            if(site != null) {

                List<Trouble> cachedTroubles = TroubleService.Companion.getTroublesForSite(activity.getApplicationContext(), site.getId());

                // Copied into a fresh ArrayList because showTroubles takes one and the lambda
                // captures it for later use on the UI thread.
                ArrayList<Trouble> troubles = new ArrayList<Trouble>();
                for (Trouble t : cachedTroubles) {
                    troubles.add(t);
                }

                // An empty result clears the list and shows the dialog instead of leaving an empty
                // screen.
                if (troubles.size() == 0) {
                    activity.runOnUiThread(() -> {
                        showNoTroublesDialog();
                    });
                } else {
                    activity.runOnUiThread(() -> {
                        showTroubles(troubles);
                    });
                }
            }
        } else {
            if(!connectionClosed) {
                Intent intent = new Intent("closingConnectionFromFragment");
                LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent);
                if(refreshTimer != null) {
                    refreshTimer.cancel();
                    refreshTimer.purge();
                }
            }
        }
    }

    private TimerTask createRefreshTask() {

        return new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread. If the executor was shut down, its queued tokens
                // belong to tasks that will never run, so the queue is cleared; otherwise its size
                // would stay above zero and block every later reload.
                if(adapter.executor == null || adapter.executor.isTerminated() || adapter.executor.isShutdown()) {
                    adapter.executor = Executors.newSingleThreadExecutor();
                    adapter.pendingOps.clear();
                }

                // With a 10000 ms period and a reload still running from the previous tick, the
                // queue holds token 1, its size is 1 and this tick is skipped, so at most one
                // reload waits at a time.
                if(adapter.pendingOps.size() == 0) {
                    scheduleReload();
                }
            }
        };
    }

    /**
     * After a successful fetch, the list replaces the loading layout and, unless the screen has
     * stopped meanwhile, a Timer is started on the UI thread: first run after 10000 ms, then every
     * 10000 ms.
     */
    private void loadTroubles() {
        connection = PanelController.getInstance();
        // Checked here and again inside fetchTroubles, since the session can end between the two
        // checks.
        if (PanelController.getSessionId() > 0 ) {
            fetchTroubles();
            activity.runOnUiThread(() -> {
                loadingLayout.setVisibility(View.GONE);
                if(troublesListView != null){
                    troublesListView.setVisibility(View.VISIBLE);
                }
                adapter.notifyDataSetChanged();
                // onStop has run since the load began: onStart's next load starts the timer.
                if (!visible) {
                    return;
                }
                // The Timer is created on the UI thread, but its task runs on the Timer thread and
                // only queues work on the executor.
                refreshTimer = new Timer();
                refreshTimer.schedule(createRefreshTask(), 10000L, 10000L);
            });
        } else if (!connectionClosed) {
            Intent intent = new Intent("closingConnectionFromFragment");
            LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent);
            if(refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer.purge();
            }
        }

        // Reached on both branches, so a load that found no session still releases the token that
        // blocks the refresh task.
        adapter.pendingOps.remove((byte)0);
    }

    /**
     * Fetches the troubles, then removes this task's token so the next timer run can schedule
     * another reload.
     */
    private void runReloadTask() {
        fetchTroubles();
        adapter.pendingOps.remove((byte)1);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cleared first so that a load still running, when it posts to the UI thread, sees the
        // stop and does not start a new timer.
        visible = false;
        if(refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
        }
        if(progressDialogs.size() != 0) {
            for (ProgressDialog dialog : progressDialogs) {
                // Each dismissal is posted to the UI thread rather than run inline.
                activity.runOnUiThread(dialog::dismiss);
            }
            progressDialogs.clear();
        }

        adapter.shutdownExecutor();

        connection = null;
        // From here, fetches still running on the executor no longer send the closing broadcast or
        // touch the timer.
        connectionClosed = true;

        adapter.clear();
        if(troublesListView != null){
            troublesListView.setVisibility(View.GONE);
        }
        ((SitesHome)activity).setAutoRestart(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        visible = true;
        // Fragment.isVisible() is false when the view is detached or hidden, in which case the
        // loading layout keeps its current state.
        if(isVisible()) {
            loadingLayout.setVisibility(View.VISIBLE);
        }

        // The executor may have been shut down in onStop, so a fresh one is made before the load is
        // queued.
        if(adapter.executor == null || adapter.executor.isTerminated() || adapter.executor.isShutdown()) {
            adapter.executor = Executors.newSingleThreadExecutor();
            adapter.pendingOps.clear();
        }

        scheduleLoad();
    }

    public void setSite(SyncEntry site) {
        // A static write, so it changes the site for every instance, including ones already
        // created.
        TroublesFragment.site = site;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a SitesHome host gets its navigation item selected; other hosts are left alone.
        if (context instanceof SitesHome) {
            SitesHome home = (SitesHome) context;
            if(getArguments() != null) {
                int number = getArguments().getInt("section_number");
                home.selectNavigationItem(number);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View troublesFragmentView = inflater.inflate(R.layout.fragment_site_troubles_activity,container, false);

        activity = getActivity();

        loadingLayout= troublesFragmentView.findViewById(R.id.loadingTroublesProgressBarLayout);

        ArrayList<Trouble> troubles = new ArrayList<>();
        // The list starts from the site's stored troubles until the first fetch replaces them.
        if(site != null) {
            troubles.addAll(site.getTroubles());
        }

        adapter = new TroubleListAdapter(activity, troubles);

        troublesListView = troublesFragmentView.findViewById(R.id.troublesListView);
        if(troublesListView != null) {
            troublesListView.addFooterView(new View(activity.getApplicationContext()), null, true);
            troublesListView.setItemsCanFocus(false);
            troublesListView.setAdapter(adapter);
            // Kept invisible behind the loading layout until loadTroubles makes it visible after a
            // successful fetch.
            troublesListView.setVisibility(View.INVISIBLE);
        }

        progressDialogs = new ArrayList<>();

        View actionBarCustomView = activity.getLayoutInflater().inflate(R.layout.action_bar_site, container, false);
        ActionBar actionBar = ((SitesHome) activity).getSupportActionBar();
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL | Gravity.START);

        if(actionBar != null) {
            actionBar.setCustomView(actionBarCustomView, params);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
            ((Toolbar) actionBarCustomView.getParent()).setContentInsetsRelative(0,0);
            if(site != null) {
                ((TextView)actionBar.getCustomView().findViewById(R.id.siteName)).setText(site.getSiteName());
            }
            actionBar.getCustomView().findViewById(R.id.siteName).setVisibility(View.VISIBLE);
            ((TextView)actionBar.getCustomView().findViewById(R.id.pageName)).setText(activity.getApplicationContext().getString(R.string.title_section_site_troubles));
            actionBar.setElevation(0.0f);
        }

        ((SitesHome)activity).getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).setMenuVisibility(true);
        // Rebuilds the options menu once the drawer fragment's menu is made visible.
        activity.invalidateOptionsMenu();

        return troublesFragmentView;
    }

}
