/*
 * Shows a site's event log as a list that can be filtered by category, reloads it from the panel,
 * and polls the panel for trouble while the fragment is started. onCreateView builds the list,
 * arrows, sort panels and action bar. onStart submits a history refresh to a single worker thread;
 * its results are posted to the UI thread, which then starts a timer that submits a panel check
 * every ten seconds whenever taskQueue is empty. onStop cancels the timer and shuts the worker
 * down. The sort buttons and pull-to-refresh reload the list through loadHistory, which also
 * remembers the chosen mode.
 */
package au.com.caltezo.ifob_control;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import au.com.caltezo.ifobcontrol.R;

import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import app.sitedata.LogRecord;
import app.sitedata.SyncEntry;

/**
 * Fragment showing the history of a site.
 */
public class SiteHistoryFragment extends Fragment {

    /**
     * Codes put in taskQueue to mark a pending panel check or history refresh; each job removes
     * its own code when it ends.
     */
    private static final byte TASK_CHECK_PANEL = 0;
    private static final byte TASK_REFRESH_HISTORY = 1;

    private ListView historyList;
    private TextView emptyLabel;
    private HistoryListAdapter adapter;
    private ImageButton upArrow;
    private ImageButton downArrow;
    private ImageButton sortButton;
    private Activity activity;
    private PanelController controller;

    /**
     * Null until setSite is called; while null, onCreateView starts with an empty list, and the
     * load, sort and check paths below are skipped.
     */
    private SyncEntry site = null;
    private RelativeLayout loadingLayout;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Created by showHistoryContent after a refresh and cancelled in onStop; null until the first
     * refresh finishes.
     */
    private Timer pollTimer;
    /**
     * Inflated once in onCreateView so that showConnectionLostBar can swap it into the action bar
     * later.
     */
    private View settingsActionBar;
    /**
     * The list given to the adapter at creation; later loads reach the adapter through clear and
     * addAll, not through this field.
     */
    private ArrayList<LogRecord> historyItems;
    /**
     * Last mode passed to loadHistory; refreshes reuse it, so a chosen category stays applied
     * after a reload.
     */
    private SortMode sortMode;
    /**
     * Set once checkPanel has posted the connection-lost bar, so later checks without a session do
     * not post it again.
     */
    private boolean connectionLostShown;
    /**
     * A single worker thread runs check and refresh jobs one at a time, in the order they were
     * submitted.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The poll task reads this to decide whether to queue another check. Byte values are boxed
     * from the shared cache, so remove() matches them by value.
     */
    private final LinkedBlockingQueue<Byte> taskQueue = new LinkedBlockingQueue<>();

    /**
     * Returns a new instance of this fragment for the history section.
     */
    public static SiteHistoryFragment newInstance() {
        SiteHistoryFragment fragment = new SiteHistoryFragment();
        Bundle args = new Bundle();
        // Read back from the arguments in onAttach and passed to the host's selectNavigationItem.
        args.putInt("section_number", 6);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Public no-argument constructor, which Android needs to re-create a fragment; the site is not
     * kept in the arguments, so a fragment built this way has site null until setSite is called.
     */
    public SiteHistoryFragment() {
    }

    /**
     * Must run before onCreateView for the first list and the action-bar site name to be filled
     * in.
     */
    public void setSite(SyncEntry site) {
        this.site = site;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a SitesHome host is told which navigation item to mark; any other host attaches
        // unchanged.
        if (context instanceof SitesHome) {
            SitesHome sitesHome = (SitesHome) context;
            if (getArguments() != null)
                sitesHome.selectNavigationItem(getArguments().getInt("section_number"));
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Fetched on each start; the worker jobs and the swipe refresh all call through this
        // controller.
        controller = PanelController.getInstance();
        // Shows the loading overlay, which showHistoryContent hides once the refresh ends.
        if (isVisible())
            loadingLayout.setVisibility(View.VISIBLE);
        // onStop shut the worker down, so a restart needs a new one. Codes left by jobs that
        // shutdownNow dropped are cleared, since nothing would remove them and the poll task would
        // never queue another check; for example, a check pending at stop leaves TASK_CHECK_PANEL
        // behind.
        if (executor == null || executor.isTerminated() || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
            taskQueue.clear();
        }
        // Each start reloads the history, and the end of that refresh is what starts polling
        // again.
        queueHistoryRefresh();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Null if stopped before the first refresh finished; purge drops the cancelled task from
        // the timer's queue.
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer.purge();
        }

        // Pending jobs are dropped. Afterwards the queue methods do nothing until onStart makes a
        // new executor.
        executor.shutdownNow();
        // Emptied and hidden so that stale rows are not shown when the fragment starts again.
        adapter.clear();
        historyList.setVisibility(View.GONE);

        ((SitesHome) activity).setAutoRestart(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because the worker, timer and refresh threads all use it to post UI work
        // and to reach the application context.
        activity = getActivity();
        View rootView = inflater.inflate(R.layout.fragment_site_history_activity, container, false);
        historyList = rootView.findViewById(R.id.historyListView);
        emptyLabel = rootView.findViewById(R.id.noHistoryLabel);
        loadingLayout = rootView.findViewById(R.id.loadingHistoryProgressBarLayout);


        // Clears the stored log before loadHistory below reads it.
        LogRecordService.Companion.clearLog(activity.getApplicationContext());

        // The list opens in sequence-number order; loadHistory stores this mode again.
        sortMode = SortMode.HISTORY_SORT_BY_SEQ_NUM;
        // loadHistory reads the site's id, so it cannot run without a site.
        if (site != null)
            historyItems = loadHistory(sortMode);
        else
            historyItems = new ArrayList<>();
        adapter = new HistoryListAdapter(activity, historyItems);
        historyList.setItemsCanFocus(false);
        historyList.setAdapter(adapter);

        // Hidden until showHistoryContent runs after the first refresh; INVISIBLE keeps its space
        // in the layout.
        historyList.setVisibility(View.INVISIBLE);
        upArrow = rootView.findViewById(R.id.historyUpArrow);
        downArrow = rootView.findViewById(R.id.historyDownArrow);
        sortButton = rootView.findViewById(R.id.historySortButton);
        upArrow.setOnClickListener(this::onUpClick);
        downArrow.setOnClickListener(this::onDownClick);
        sortButton.setOnClickListener(this::onSortClick);
        // The list starts at its top, so only the down arrow is offered.
        upArrow.setVisibility(View.INVISIBLE);

        refreshLayout = rootView.findViewById(R.id.swipeContainer);
        // A pull runs startRefresh, which reloads on its own thread and stops the spinner in every
        // case.
        refreshLayout.setOnRefreshListener(this::startRefresh);
        refreshLayout.setColorSchemeResources(R.color.orange1);

        // Checked only when scrolling stops: at the top the up arrow hides and the down arrow
        // shows; elsewhere the up arrow shows and the down arrow hides once the last row is in
        // view.
        historyList.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Item count from the latest onScroll call, read when scrolling stops.
            private int totalItems;
            public void onScrollStateChanged(AbsListView listView, int state) {
                if (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && listView.getId() == historyList.getId()) {
                    if (historyList.getFirstVisiblePosition() == 0) {
                        upArrow.setVisibility(View.INVISIBLE);
                        downArrow.setVisibility(View.VISIBLE);
                    }
                    else {
                        upArrow.setVisibility(View.VISIBLE);
                        // Example: with 30 rows and rows 12 to 29 visible, 29 + 1 equals 30, so
                        // the down arrow hides.
                        if (historyList.getLastVisiblePosition()+1 == totalItems)
                            downArrow.setVisibility(View.INVISIBLE);
                        else
                            downArrow.setVisibility(View.VISIBLE);
                    }
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                totalItems = totalItemCount;
            }
        });

        LayoutInflater inflator = activity.getLayoutInflater();
        View view = inflator.inflate(R.layout.action_bar_site, container, false);
        // The host must be a SitesHome; the cast throws otherwise.
        ActionBar actionBar = ((SitesHome)activity).getSupportActionBar();
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START | Gravity.CENTER_VERTICAL);
        if (actionBar != null) {
            actionBar.setCustomView(view, layout);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
            // The cast expects the custom view to sit directly in a Toolbar; zero relative insets
            // let the custom bar fill its width.
            Toolbar parent = (Toolbar) view.getParent();
            parent.setContentInsetsRelative(0, 0);

            if (site != null) {
                TextView siteName = actionBar.getCustomView().findViewById(R.id.siteName);
                siteName.setText(site.getSiteName());
            }
            actionBar.getCustomView().findViewById(R.id.siteName).setVisibility(View.VISIBLE);
            TextView pageName = actionBar.getCustomView().findViewById(R.id.pageName);
            pageName.setText(activity.getApplicationContext().getString(R.string.title_section_site_history));
            actionBar.setElevation(0);
        }

        settingsActionBar = inflator.inflate(R.layout.action_bar_site_settings, container, false);

        ((SitesHome)activity).getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).setMenuVisibility(true);

        // Rebuilds the options menu after the drawer fragment's menu visibility changes.
        activity.invalidateOptionsMenu();

        connectionLostShown = false;

        return rootView;
    }

    /* ------------ Private methods ---------------------- */

    private void sortBySeqNum(View view) {
        // Shows the stored records in sequence order at once and hides the sort panel, then also
        // starts a panel sync, which replaces the list again only when a session is open.
        if (site != null && activity != null) {
            ArrayList<LogRecord> history = loadHistory(SortMode.HISTORY_SORT_BY_SEQ_NUM);
            showList(history);
            View sortingLayout = activity.findViewById(R.id.historySorting);
            sortingLayout.setVisibility(View.GONE);

            startRefresh();
        }
    }

    /**
     * Shows the records from getAccessLog and hides the category panel; loadHistory keeps the
     * mode, so later refreshes stay on this category.
     */
    private void sortHistoryByAcc(View v) {
        if (site != null && activity != null) {
            ArrayList<LogRecord> history = loadHistory(SortMode.HISTORY_SORT_BY_CATEGORY_ACC);
            showList(history);
            View categoryLayout = activity.findViewById(R.id.historySortingCategories);
            categoryLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Same steps as sortHistoryByAcc, using getEmergencyLog.
     */
    private void sortHistoryByEme(View view) {
        if (site != null && activity != null) {
            ArrayList<LogRecord> history = loadHistory(SortMode.HISTORY_SORT_BY_CATEGORY_EME);
            showList(history);
            View categoryLayout = activity.findViewById(R.id.historySortingCategories);
            categoryLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Same steps as sortHistoryByAcc, using getOpenCloseLog.
     */
    private void sortHistoryByOcl(View view) {
        if (site != null && activity != null) {
            ArrayList<LogRecord> history = loadHistory(SortMode.HISTORY_SORT_BY_CATEGORY_OCL);
            showList(history);
            View categoryLayout = activity.findViewById(R.id.historySortingCategories);
            categoryLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Same steps as sortHistoryByAcc, using getSystemLog.
     */
    private void sortHistoryBySys(View view) {
        if (site != null && activity != null) {
            ArrayList<LogRecord> history = loadHistory(SortMode.HISTORY_SORT_BY_CATEGORY_SYS);
            showList(history);
            View categoryLayout = activity.findViewById(R.id.historySortingCategories);
            categoryLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Same steps as sortHistoryByAcc, using getTamperLog.
     */
    private void sortHistoryByTst(View view) {
        if (site != null && activity != null) {
            ArrayList<LogRecord> history = loadHistory(SortMode.HISTORY_SORT_BY_CATEGORY_TST);
            showList(history);
            View categoryLayout = activity.findViewById(R.id.historySortingCategories);
            categoryLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Same steps as sortHistoryByAcc, using getZoneLog.
     */
    private void sortHistoryByZne(View view) {
        if (site != null && activity != null) {
            ArrayList<LogRecord> history = loadHistory(SortMode.HISTORY_SORT_BY_CATEGORY_ZNE);
            showList(history);
            View categoryLayout = activity.findViewById(R.id.historySortingCategories);
            categoryLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Closes the sort panel without changing the list.
     */
    private void hideSortPanel(View view) {
        View sortingLayout = activity.findViewById(R.id.historySorting);
        sortingLayout.setVisibility(View.GONE);
    }

    /**
     * Returns to sequence order; the category panel is hidden even when site is null.
     */
    private void resetCategorySort(View view) {
        if (site != null && activity != null) {
            ArrayList<LogRecord> history = loadHistory(SortMode.HISTORY_SORT_BY_SEQ_NUM);
            showList(history);
        }
        View categoryLayout = activity.findViewById(R.id.historySortingCategories);
        categoryLayout.setVisibility(View.GONE);
    }

    private void hideCategoryPanel(View view) {
        View categoryLayout = activity.findViewById(R.id.historySortingCategories);
        categoryLayout.setVisibility(View.GONE);
    }

    /**
     * Opening or closing the category panel here always closes the sort panel first, so this path
     * never leaves both showing.
     */
    private void toggleCategoryPanel(View view) {
        View sortingLayout = activity.findViewById(R.id.historySorting);
        sortingLayout.setVisibility(View.GONE);
        RelativeLayout categoryLayout = activity.findViewById(R.id.historySortingCategories);
        if (categoryLayout.getVisibility() == View.VISIBLE)
            categoryLayout.setVisibility(View.GONE);
        else
            categoryLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Ends the swipe spinner; view calls belong on the UI thread, so background code posts this
     * through runOnUiThread.
     */
    private void stopRefreshing() {
        refreshLayout.setRefreshing(false);
    }

    private void queuePanelCheck() {
        // The code is added before submission, so a job that ends at once still removes it. Nothing
        // is queued while the executor is shut down.
        if (executor != null && !executor.isShutdown()) {
            taskQueue.add(TASK_CHECK_PANEL);
            // checkPanel runs on the single worker thread, after any job already submitted.
            executor.submit(this::checkPanel);
        }
    }

    private void queueHistoryRefresh() {
        if (executor != null && !executor.isShutdown()) {
            taskQueue.add(TASK_REFRESH_HISTORY);
            // refreshHistory later starts the poll timer, so polling begins only after this job.
            executor.submit(this::refreshHistory);
        }
    }

    /**
     * Runs on the worker thread.
     */
    private void checkPanel() {
        if (site != null && activity != null) {
            // A positive session id means a connection is open: stored and in-memory troubles are
            // cleared before the controller checks them afresh, and the connection is then closed.
            if (PanelController.getSessionId() > 0) {
                TroubleService.Companion.clearTroubles(activity.getApplicationContext());
                site.getTroubles().clear();
                controller.checkPanelTrouble(activity.getApplicationContext());
                controller.stopConnection();
            } else if ((PanelController.getSessionId() == 0 || PanelController.getSessionId() == -1) && !connectionLostShown) {
                activity.runOnUiThread(this::showConnectionLostBar);
                // Set on the worker thread right after posting, so the next check skips this
                // branch even before the bar appears.
                connectionLostShown = true;
            }
        }
        // Removes one code, letting the next poll queue another check.
        taskQueue.remove(TASK_CHECK_PANEL);
    }

    /**
     * Runs on the UI thread, posted by checkPanel.
     */
    private void showConnectionLostBar() {
        ActionBar actionBar = ((SitesHome)activity).getSupportActionBar();
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START | Gravity.CENTER_VERTICAL);
        if (actionBar != null) {
            // Swaps in the bar inflated in onCreateView.
            actionBar.setCustomView(settingsActionBar, layout);
            // The session id is read again when this runs, so the up affordance shows only if a
            // session opened after checkPanel posted this.
            if (PanelController.getSessionId() != 0 && PanelController.getSessionId() != -1)
                actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
            else
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            Toolbar parent = (Toolbar) settingsActionBar.getParent();
            parent.setContentInsetsRelative(0, 0);

            if (site != null) {
                TextView siteName = actionBar.getCustomView().findViewById(R.id.siteName);
                if (siteName != null) {
                    siteName.setText(site.getSiteName());
                    siteName.setVisibility(View.VISIBLE);
                }
            }
            TextView pageName = actionBar.getCustomView().findViewById(R.id.pageName);
            pageName.setText(activity.getApplicationContext().getString(R.string.title_section_site_history));
            actionBar.setElevation(0);
        }
        activity.invalidateOptionsMenu();

        RelativeLayout connectionLostLayout = activity.findViewById(R.id.historyConnectionLost);
        if (connectionLostLayout != null)
            connectionLostLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the worker thread. The list update posted inside reloadFromStorage is queued on the
     * UI thread ahead of showHistoryContent, so the rows are set before the loading overlay hides.
     */
    private void refreshHistory() {
        reloadFromStorage();
        activity.runOnUiThread(this::showHistoryContent);
        // Removed last, so the timer's immediate first run may still find this code and skip; the
        // check then waits for the next period.
        taskQueue.remove(TASK_REFRESH_HISTORY);
    }

    /**
     * Order matters: the stored log and the site's in-memory records are emptied,
     * controller.syncHistory runs and the connection is closed, and only then is storage read back
     * with the current sort mode.
     */
    private void reloadFromStorage() {
        if (activity != null && site != null) {
            LogRecordService.Companion.clearLog(activity.getApplicationContext());
            if (site != null) {
                site.getLogRecords().clear();
                controller.syncHistory(activity.getApplicationContext());
                controller.stopConnection();

                List<LogRecord> records = loadHistory(sortMode);
                // An empty result hides the list, sort button and arrows; otherwise they are
                // restored and the rows replaced.
                if (records.size() == 0) {
                    activity.runOnUiThread(this::showEmptyState);
                } else {
                    activity.runOnUiThread(() -> showFilteredList(records));
                }
            }
        }
    }

    private void showHistoryContent() {
        // Runs on the UI thread after the list update posted by reloadFromStorage.
        loadingLayout.setVisibility(View.GONE);
        historyList.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();

        // A refresh that ends after onStop starts no timer, since nothing would cancel it. onStart
        // queues a new refresh, which starts the timer again.
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
            return;
        // A new Timer per refresh; the field keeps only the latest one for onStop to cancel.
        pollTimer = new Timer();
        // First run is immediate, then every 10000 ms. Each run queues a check only while no job
        // is pending.
        pollTimer.schedule(createPollTask(), 0, 10000);
    }

    /**
     * Used when a refresh finds no records; unlike the empty case of showHistory, it also hides
     * the list, sort button and arrows.
     */
    private void showEmptyState() {
        adapter.clear();
        historyList.setVisibility(View.GONE);
        sortButton.setVisibility(View.GONE);
        upArrow.setVisibility(View.GONE);
        downArrow.setVisibility(View.GONE);
        emptyLabel.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the adapter's rows; the arrows are reset as for a list at its top.
     */
    private void showFilteredList(List<LogRecord> records) {
        emptyLabel.setVisibility(View.GONE);
        // Undoes showEmptyState after an earlier refresh found no history.
        sortButton.setVisibility(View.VISIBLE);
        upArrow.setVisibility(View.INVISIBLE);
        downArrow.setVisibility(View.VISIBLE);
        adapter.clear();
        adapter.addAll(records);
    }

    /**
     * The buttons live in the activity's layout and are bound again on each toggle;
     * setOnClickListener replaces any earlier listener, so handlers do not stack.
     */
    private void toggleSortPanel() {
        RelativeLayout sortingLayout = activity.findViewById(R.id.historySorting);
        if (sortingLayout.getVisibility() == View.VISIBLE)
            sortingLayout.setVisibility(View.GONE);
        else
            sortingLayout.setVisibility(View.VISIBLE);
        Button sortBySeqNumButton = activity.findViewById(R.id.historySortBySeqNum);
        sortBySeqNumButton.setOnClickListener(this::sortBySeqNum);
        Button sortByCategoryButton = activity.findViewById(R.id.historySortByCategory);
        sortByCategoryButton.setOnClickListener(this::toggleCategoryPanel);
        Button historySortByACCButton = activity.findViewById(R.id.historySortByACC);
        historySortByACCButton.setOnClickListener(this::sortHistoryByAcc);
        Button historySortByEMEButton = activity.findViewById(R.id.historySortByEME);
        historySortByEMEButton.setOnClickListener(this::sortHistoryByEme);
        Button historySortByOCLButton = activity.findViewById(R.id.historySortByOCL);
        historySortByOCLButton.setOnClickListener(this::sortHistoryByOcl);
        Button historySortBySYSButton = activity.findViewById(R.id.historySortBySYS);
        historySortBySYSButton.setOnClickListener(this::sortHistoryBySys);
        Button historySortByTSTButton = activity.findViewById(R.id.historySortByTST);
        historySortByTSTButton.setOnClickListener(this::sortHistoryByTst);
        Button historySortByZNEButton = activity.findViewById(R.id.historySortByZNE);
        historySortByZNEButton.setOnClickListener(this::sortHistoryByZne);
        Button historySortByCancelButton = activity.findViewById(R.id.historySortByCancel);
        historySortByCancelButton.setOnClickListener(this::hideSortPanel);
        Button historySortByCategoryResetButton = activity.findViewById(R.id.historySortByCategoryReset);
        historySortByCategoryResetButton.setOnClickListener(this::resetCategorySort);
        Button historySortByCategoryCancelButton = activity.findViewById(R.id.historySortByCategoryCancel);
        historySortByCategoryCancelButton .setOnClickListener(this::hideCategoryPanel);
    }

    /**
     * Precondition: activity and site are non-null, since both are dereferenced. Stores the mode
     * first so refreshes reuse it, runs the LogRecordService query matching the mode, with
     * sequence order for any other value, and copies the result into a new ArrayList.
     */
    private ArrayList<LogRecord> loadHistory(SortMode sortMode) {
        this.sortMode = sortMode;

        List<LogRecord> history;
        switch (sortMode) {
            case HISTORY_SORT_BY_SEQ_NUM:
                history = LogRecordService.Companion.getSiteLogs(activity.getApplicationContext(), site.getId());
                break;
            case HISTORY_SORT_BY_CATEGORY_ACC:
                history = LogRecordService.Companion.getAccessLog(activity.getApplicationContext(), site.getId());
                break;
            case HISTORY_SORT_BY_CATEGORY_ALM:
                history = LogRecordService.Companion.getAlarmLog(activity.getApplicationContext(), site.getId());
                break;
            case HISTORY_SORT_BY_CATEGORY_EME:
                history = LogRecordService.Companion.getEmergencyLog(activity.getApplicationContext(), site.getId());
                break;
            case HISTORY_SORT_BY_CATEGORY_OCL:
                history = LogRecordService.Companion.getOpenCloseLog(activity.getApplicationContext(), site.getId());
                break;
            case HISTORY_SORT_BY_CATEGORY_RAS:
                history = LogRecordService.Companion.getRasLog(activity.getApplicationContext(), site.getId());
                break;
            case HISTORY_SORT_BY_CATEGORY_SYS:
                history = LogRecordService.Companion.getSystemLog(activity.getApplicationContext(), site.getId());
                break;
            case HISTORY_SORT_BY_CATEGORY_TST:
                history = LogRecordService.Companion.getTamperLog(activity.getApplicationContext(), site.getId());
                break;
            case HISTORY_SORT_BY_CATEGORY_ZNE:
                history = LogRecordService.Companion.getZoneLog(activity.getApplicationContext(), site.getId());
                break;
            default:
                history = LogRecordService.Companion.getSiteLogs(activity.getApplicationContext(), site.getId());
                break;
        }
        // The copy gives callers an ArrayList whatever list type the service returns.
        ArrayList<LogRecord> records = new ArrayList<>();
        for (LogRecord record : history) {
            records.add(record);
        }

        return records;
    }

    private void onUpClick(View v) {
        scrollToTop();
    }

    private void onDownClick(View v) {
        scrollToBottom();
    }

    private void onSortClick(View v) {
        toggleSortPanel();
    }

    /**
     * Runs outside the worker, so it can overlap a queued check or refresh.
     */
    private void startRefresh() {
            new Thread(this::reloadHistoryInBackground).start();
    }

    private void reloadHistoryInBackground() {
        // With no open session nothing reloads, but the spinner is still stopped below.
        if (PanelController.getSessionId() > 0) {
            controller.syncHistory(activity.getApplicationContext());
            // Force reload of the history shown in this adapter
            if (site != null) {
                ArrayList<LogRecord> history = loadHistory(sortMode);
                showList(history);
            }
        }
        activity.runOnUiThread(this::stopRefreshing);
    }

    /**
     * Runs on the UI thread through showList. An empty list only shows the label and clears the
     * rows; the sort button and arrows keep their state.
     */
    private void showHistory(ArrayList<LogRecord> history) {
        if (history.size() == 0) {
            emptyLabel.setVisibility(View.VISIBLE);
        }
        else {
            emptyLabel.setVisibility(View.GONE);
            // Undoes showEmptyState after an earlier refresh found no history.
            historyList.setVisibility(View.VISIBLE);
            sortButton.setVisibility(View.VISIBLE);
            upArrow.setVisibility(View.INVISIBLE);
            downArrow.setVisibility(View.VISIBLE);
        }
        adapter.clear();
        adapter.addAll(history);
        adapter.notifyDataSetChanged();
    }

    /**
     * Callable from any thread; the update is posted to the UI thread.
     */
    private void showList(ArrayList<LogRecord> history) {
        activity.runOnUiThread(() -> showHistory(history));
    }

    private void scrollToBottom() {
        // Passes the row count, one past the last index; for example, 20 rows give position 20.
        historyList.smoothScrollToPosition(adapter.getCount());
    }

    private void scrollToTop() {
        historyList.smoothScrollToPosition(0);
    }

    /**
     * A fresh task on each call, since a TimerTask can be scheduled only once.
     */
    private TimerTask createPollTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // Same recovery as onStart. This runs on the timer thread, so an executor shut down
                // elsewhere is replaced here.
                if (executor == null || executor.isTerminated() || executor.isShutdown()) {
                    executor = Executors.newSingleThreadExecutor();
                    taskQueue.clear();
                }
                // With a 10000 ms period: a check queued at 0 s that takes 15 s still holds its
                // code at 10 s, so that run skips, and the 20 s run queues the next check.
                if (taskQueue.size() == 0)
                    queuePanelCheck();
            }
        };
    }

}
