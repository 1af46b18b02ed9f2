/*
 * Shows one site's doors eight to a page, with Next, Previous and a sort panel offering index,
 * name or state order. onCreateView builds the adapter from the stored first page; onStart ensures
 * the adapter's executor exists and queues loadDoorsTask, which syncs doors with the panel through
 * PanelController, renumbers pages, posts the current page and then starts the refresh timer.
 * Marker bytes in the adapter's pendingOps, 0 for a load and 1 for a refresh, gate the timer. When
 * the panel session id is not positive, either task broadcasts closingConnectionFromFragment and
 * stops the timer. Page and sort state are static, so every instance shares them.
 */
package au.com.caltezo.ifob_control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import au.com.caltezo.ifobcontrol.R;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.sitedata.Door;
import app.sitedata.SyncEntry;

/**
 * Shows one site's doors in pages read from DoorAccess. Panel work runs on the adapter's
 * single-thread executor, and results are posted back to the UI thread.
 */
public class SiteDoorsFragment extends Fragment {

    /**
     * Pages are numbered from 1; maxPage 0 means no door has been numbered yet. Both are reset in
     * onCreateView.
     */
    private static int maxPage;
    private static int currentPage;

    /**
     * True from onStop until the next onStart; while true, a task that finds no session skips the
     * broadcast and the timer stop.
     */
    private boolean viewDestroyed = false;

    private ListView doorsList;
    private TextView noDoorsLabel;
    private ImageButton sortButton;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private RelativeLayout loadingLayout;
    private View sortingPanel;
    private View controlPanel;
    private SyncEntry site;
    private DoorListAdapter doorAdapter;
    /**
     * Keys 0 to n-1 in display order for the doors of the page shown, rebuilt by showDoors on the
     * UI thread while refreshDoorsTask iterates it on the executor thread, hence a concurrent map.
     */
    private ConcurrentHashMap<Integer,Door> doorsByIndex;
    private PanelController connection;
    /**
     * 0 is index order, 1 name order, 2 state and flags order; any other value falls back to index
     * order.
     */
    private static int sortMode;
    private Activity activity;

    private Timer refreshTimer;

    /**
     * Runs every 10 s. It recreates the executor if it was shut down, then queues a refresh pass
     * only when no operation is pending, so passes never stack up.
     */
    private TimerTask createRefreshTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // Clearing pendingOps along with a new executor drops markers of tasks that will
                // never run, which would otherwise keep the size check below from ever queueing a
                // pass.
                if (doorAdapter.executor == null || doorAdapter.executor.isTerminated() || doorAdapter.executor.isShutdown()) {
                    doorAdapter.executor = Executors.newSingleThreadExecutor();
                    doorAdapter.pendingOps.clear();
                }
                if (doorAdapter.pendingOps.size() == 0) {
                    submitRefreshTask();
                }
            }
        };
    }

    /**
     * Runs on the UI thread from the Next button; at the last page it stays there and reloads that
     * page from DoorAccess.
     */
    private void nextPage() {
        if (currentPage != maxPage)
            currentPage++;

        if (site != null) {
            ArrayList<Door> doors = loadDoors(currentPage);
            if (doors != null)
                postDoorsToUi(doors);
        }

        if (currentPage == maxPage) {
            nextButton.setVisibility (View.INVISIBLE);
        }
        prevButton.setVisibility (View.VISIBLE);
    }

    /**
     * Mirror of nextPage: page 1 is the floor, Previous is hidden on reaching it and Next is shown
     * again.
     */
    private void previousPage() {
        if (currentPage != 1)
            currentPage--;

        if (site != null) {
            ArrayList<Door> doors = loadDoors(currentPage);
            if (doors != null)
                postDoorsToUi(doors);
        }

        if (currentPage == 1) {
            prevButton.setVisibility (View.INVISIBLE);
        }
        nextButton.setVisibility (View.VISIBLE);
    }

    /**
     * Hides the control panel and toggles the sort panel; the sort buttons are looked up through
     * the activity and their listeners set again on each call.
     */
    private void toggleSortPanel() {
        controlPanel.setVisibility (View.GONE);
        if (sortingPanel.getVisibility () == View.VISIBLE) {
            sortingPanel.setVisibility (View.GONE);
        } else {
            sortingPanel.setVisibility (View.VISIBLE);
        }

        (activity.findViewById(R.id.doorSortByName)).setOnClickListener(this::sortByName);
        (activity.findViewById(R.id.doorSortByIndex)).setOnClickListener(this::sortByIndex);
        (activity.findViewById(R.id.doorSortByStatus)).setOnClickListener(this::sortByStatus);
        (activity.findViewById(R.id.doorSortCancel)).setOnClickListener(this::cancelSort);
    }

    /**
     * Reads the doors of one page in the current sortMode. Callers pass -1 where they renumber,
     * sync or refresh the doors rather than show a page.
     */
    private ArrayList<Door> loadDoors(int page) {
        List<Door> result;
        switch (sortMode) {
            case 0:
                result = DoorAccess.Companion.listDoorsForPage (activity.getApplicationContext(), page, site.getId());
                break;
            case 1:
                result = DoorAccess.Companion.listDoorsSortedByName (activity.getApplicationContext(), page, site.getId());
                break;
            case 2:
                result = DoorAccess.Companion.listDoorsByStateAndFlags (activity.getApplicationContext(), page, site.getId());
                break;
            default:
                result = DoorAccess.Companion.listDoorsForPage (activity.getApplicationContext(), page, site.getId());
                break;
        }
        // Copies the result into an ArrayList, the type the adapter and showDoors take.
        ArrayList<Door> doors = new ArrayList<>();
        Iterator<Door> iterator = result.iterator();
        while (iterator.hasNext()) {
            doors.add(iterator.next());
        }
        return doors;
    }

    /**
     * Like loadDoors with page -1, but also stores field as sortMode for 0 to 2, so later page
     * loads keep the chosen order; other values leave sortMode as it was and read in index order.
     */
    private ArrayList<Door> loadDoorsForSort (int field) {
        List<Door> result;
        switch (field) {
            case 0:
                sortMode = 0;
                result = DoorAccess.Companion.listDoorsForPage (activity.getApplicationContext(), -1, site.getId());
                break;
            case 1:
                sortMode = 1;
                result = DoorAccess.Companion.listDoorsSortedByName (activity.getApplicationContext(), -1, site.getId());
                break;
            case 2:
                sortMode = 2;
                result = DoorAccess.Companion.listDoorsByStateAndFlags (activity.getApplicationContext(), -1, site.getId());
                break;
            default:
                result = DoorAccess.Companion.listDoorsForPage (activity.getApplicationContext(), -1, site.getId());
                break;
        }
        ArrayList<Door> doors = new ArrayList<>();
        Iterator<Door> iterator = result.iterator();
        while (iterator.hasNext()) {
            doors.add(iterator.next());
        }
        return doors;
    }

    /**
     * Each sort button renumbers every door in the new order and then jumps back to page 1.
     */
    private void sortByName(View view) {
        saveDoorsOrder(1);
        resetPaging();
    }

    private void sortByIndex(View view) {
        saveDoorsOrder(0);
        resetPaging();
    }

    private void sortByStatus(View view) {
        saveDoorsOrder(2);
        resetPaging();
    }

    private void cancelSort(View view) {
        sortingPanel.setVisibility (View.GONE);
    }

    private void onSortButtonClicked (View view) {
        toggleSortPanel ();
    }

    private void onNextClicked (View view) {
        nextPage ();
    }

    private void onPrevClicked (View view) {
        previousPage ();
    }

    /**
     * Runs on the UI thread after a refresh pass so rows are redrawn from the adapter's items.
     */
    private void refreshList () {
        doorAdapter.notifyDataSetChanged();
    }

    /**
     * Runs on the executor for marker 1. With a live session it refreshes each door of the shown
     * page, closes the panel connection and redraws the list; with none, and the view not
     * destroyed, it broadcasts closingConnectionFromFragment and stops the timer.
     */
    private void refreshDoorsTask () {
        // onStop clears these fields while this task may still run.
        final PanelController connection = this.connection;
        final ExecutorService executor = doorAdapter.executor;
        if (PanelController.getSessionId() > 0) {
            Enumeration<Integer> keys = doorsByIndex.keys();
            while (keys.hasMoreElements()) {
                Door dr = doorsByIndex.get(keys.nextElement());
                if (dr != null) {
                    // Checked per door, so a session that ends or an executor that has been shut
                    // down mid-pass stops further refresh calls.
                    if ((PanelController.getSessionId() > 0) && !executor.isShutdown()) {
                        connection.refreshDoor(activity.getApplicationContext(), dr.getDoorID ());
                    }
                }
            }
            connection.stopConnection ();
            activity.runOnUiThread(() -> refreshList ());
        } else {
            if (!viewDestroyed) {
                Intent intent = new Intent ("closingConnectionFromFragment");
                LocalBroadcastManager manager = LocalBroadcastManager.getInstance (activity.getApplicationContext());
                manager.sendBroadcast (intent);
                refreshTimer.cancel();
                refreshTimer.purge();
            }
        }
        // Removed after both branches, so the timer can queue the next pass.
        doorAdapter.pendingOps.remove ((byte) 1);
    }

    /**
     * With no doors, paging and sorting have nothing to act on, so their buttons are removed along
     * with the list.
     */
    private void showNoDoors () {
        doorAdapter.clear ();
        doorsList.setVisibility (View.GONE);
        nextButton.setVisibility (View.GONE);
        prevButton.setVisibility (View.GONE);
        sortButton.setVisibility (View.GONE);
        noDoorsLabel.setVisibility (View.VISIBLE);
    }

    /**
     * Next is shown only when the numbering produced more than one page.
     */
    private void showNextButton () {
        if (maxPage > 1) {
            nextButton.setVisibility (View.VISIBLE);
        }
    }

    /**
     * Runs on the UI thread after a load with a live session: hides the spinner, reveals the list
     * and starts the periodic refresh.
     */
    private void startRefreshTimer () {
        loadingLayout.setVisibility (View.GONE);
        doorsList.setVisibility (View.VISIBLE);
        doorAdapter.notifyDataSetChanged();
        // A timer from an earlier start is stopped, so only one keeps refreshing.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        refreshTimer = new Timer();
        // First pass 10 s after the load, then every 10 s.
        refreshTimer.schedule (createRefreshTask(), 10000, 10000);
    }

    /**
     * Runs on the executor for marker 0, queued by onStart.
     */
    private void loadDoorsTask () {
        if (PanelController.getSessionId() > 0) {
            updateDoorState();
            activity.runOnUiThread(() -> startRefreshTimer ());
        } else {
            if (!viewDestroyed) {
                Intent intent = new Intent ("closingConnectionFromFragment");
                LocalBroadcastManager manager = LocalBroadcastManager.getInstance (activity.getApplicationContext());
                manager.sendBroadcast (intent);
                // The timer exists only after an earlier load with a live session, so it may still
                // be null here.
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                    refreshTimer.purge();
                }
            }
        }
        // Removing marker 0 frees the timer's check to queue refresh passes.
        doorAdapter.pendingOps.remove ((byte) 0);
    }

    /**
     * Runs on the UI thread. Example: a page of three doors gives keys 0, 1 and 2, replacing
     * whatever keys the previous page left.
     */
    private void showDoors (ArrayList<Door> doors) {
        doorAdapter.clear();
        doorAdapter.addAll (doors);
        doorsByIndex.clear();
        int counter = 0;
        Iterator<Door> iterator = doors.iterator();
        while (iterator.hasNext()) {
            doorsByIndex.put (counter, iterator.next());
            counter++;
        }
        doorAdapter.notifyDataSetChanged();
    }

    /**
     * Returns a new instance of this fragment for section number 4.
     */
    public static SiteDoorsFragment newInstance() {
        SiteDoorsFragment fragment = new SiteDoorsFragment ();
        Bundle args = new Bundle ();
        // onAttach reads this number to select the matching navigation item.
        args.putInt ("section_number", 4);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Renumbers every door of the site in the order given by field and writes each back through
     * DoorAccess. Example with 20 doors: orders 0 to 7 get page 1, 8 to 15 page 2, 16 to 19 page
     * 3, and maxPage ends at 3. With no doors maxPage keeps its value. Runs on the UI thread from
     * the sort buttons and on the executor from updateDoorState.
     */
    private void saveDoorsOrder (int field) {
        if (site != null) {
            int doorOrder = 0;
            ArrayList<Door> doors = loadDoorsForSort (field);
            if (doors != null) {
                Iterator<Door> iterator = doors.iterator();
                while (iterator.hasNext()) {
                    Door dr = iterator.next();
                    // eight doors per page
                    dr.setPageNum ((doorOrder/8)+1);
                    // The last door numbered has the highest page.
                    maxPage = dr.getPageNum();
                    DoorAccess.Companion.updateDoor (activity.getApplicationContext(), dr);
                    doorOrder++;
                }
            }
        }
    }

    /**
     * Marker 1 in pendingOps stands for a queued refresh pass. It is added only if the executor
     * accepts work, and before submit, so the task always finds it to remove.
     */
    private void submitRefreshTask () {
        if ((doorAdapter.executor != null) && !doorAdapter.executor.isShutdown()) {
            doorAdapter.pendingOps.add((byte) 1);
            doorAdapter.executor.submit(() -> refreshDoorsTask ());
        }
    }

    /**
     * Needs calling before onCreateView; with no site the list starts empty and the load task
     * skips all door work.
     */
    public void setSite (SyncEntry site) {
        this.site = site;
    }

    /**
     * Runs on the executor inside loadDoorsTask: syncs doors with the panel when needed, refreshes
     * each door, closes the connection, then renumbers and posts the current page or the empty
     * state.
     */
    private void updateDoorState () {
        // onStop clears the field while this task may still run.
        final PanelController connection = this.connection;
        ArrayList<Door> loadedDoors = new ArrayList<> ();
        if (site != null) {
            // The door group sync runs only while the site has no pending door change.
            if (!site.getDoorsChanged()) {
                connection.syncDoorGroup(activity.getApplicationContext());
            }

            // The panel load runs only when the doors are not synced and the doors or users
            // changed. Otherwise the stored doors are used as they are.
            if ((site.getDoorsChanged() && !site.getDoorsSynced()) ||
                    (site.getUsersChanged() && !site.getDoorsSynced())) {
                // If the panel load fails, loadedDoors stays empty and the empty state is shown
                // below.
                if (connection.loadDoorsForUi(activity, null)) {
                    if (site != null) {
                        site.resetAreas();
                        ArrayList<Door> doors = loadDoors(-1);
                        if (doors != null) {
                            loadedDoors.addAll(doors);
                            boolean doorsSynced = true;
                            Iterator<Door> iterator = loadedDoors.iterator();
                            while (iterator.hasNext()) {
                                Door dr = iterator.next();
                                // no further door is synced once one has failed
                                if (doorsSynced && connection.syncDoor(activity.getApplicationContext(), dr.getDoorID()))
                                    doorsSynced = true;
                                else
                                    doorsSynced = false;
                            }
                            // Only a full sync clears the change flag and saves the site; after
                            // any failure the flags stay as they were, so the next load meets the
                            // same condition and tries again.
                            if (doorsSynced) {
                                site.setDoorsSynced(true);
                                site.setDoorsChanged(false);
                                SiteRepository.Companion.saveSite(activity.getApplicationContext(), site);
                                // Shortcuts are pruned, refreshed and renumbered for the site, in
                                // that order, after the synced site is saved.
                                ShortcutHelper.Companion.removeUnusedDoorShortcuts(activity.getApplicationContext(),
                                        site.getId());
                                ShortcutHelper.Companion.refreshDoorShortcuts(activity.getApplicationContext(),
                                        site.getId());
                                ShortcutHelper.Companion.renumberShortcuts(activity.getApplicationContext(),
                                        site.getId());
                            }
                        }
                    }
                }
            } else {
                if (site != null) {
                    ArrayList<Door> doors = loadDoors(-1);
                    if (doors != null) {
                        loadedDoors.addAll(doors);
                    }
                }
            }
            // Each loaded door is refreshed from the panel before the connection is closed.
            Iterator<Door> iterator = loadedDoors.iterator();
            while (iterator.hasNext()) {
                Door dr = iterator.next();
                connection.refreshDoor (activity.getApplicationContext(), dr.getDoorID ());
                // maxPage only grows here. onCreateView sets it back to 0, and saveDoorsOrder sets
                // it from the pages it writes.
                if (maxPage < dr.getPageNum()) {
                    maxPage = dr.getPageNum();
                }
            }
            connection.stopConnection ();
            // The empty state is posted to the UI thread; loadDoorsTask still starts the refresh
            // timer afterwards.
            if (loadedDoors.size () == 0) {
                activity.runOnUiThread(() -> showNoDoors());
            } else {
                activity.runOnUiThread(() -> noDoorsLabel.setVisibility (View.GONE));

                // Page numbers are rewritten in the current order before the current page is
                // reloaded, so the page reflects the new numbering. Next is shown only after, from
                // the maxPage of the new numbering.
                saveDoorsOrder (sortMode);
                activity.runOnUiThread(() -> showNextButton ());

                if (site != null) {
                    ArrayList<Door> doors = loadDoors(currentPage);
                    if (doors != null)
                        postDoorsToUi(doors);
                }
            }
        }
    }

    /**
     * Marker 0 is added before submit so loadDoorsTask finds it to remove; while it is present the
     * timer's size check queues no refresh pass.
     */
    private void submitLoadTask () {
        if ((doorAdapter.executor != null) && !doorAdapter.executor.isShutdown()) {
            doorAdapter.pendingOps.add((byte) 0);
            doorAdapter.executor.submit(() -> loadDoorsTask ());
        }
    }

    /**
     * Back to page 1. Next stays hidden when one page or none exists: maxPage 3 shows it, maxPage
     * 1 or 0 hides it. Previous is always hidden on page 1.
     */
    private void resetPaging () {
        currentPage = 1;

        if (
                (currentPage == maxPage) ||
                        (maxPage==0)
        ) {
            nextButton.setVisibility (View.INVISIBLE);
        } else {
            nextButton.setVisibility (View.VISIBLE);
        }
        prevButton.setVisibility (View.INVISIBLE);

        if (site != null) {
            ArrayList<Door> doors = loadDoors(currentPage);
            if (doors != null)
                postDoorsToUi(doors);
        }

        sortingPanel.setVisibility (View.GONE);
    }

    /**
     * Callers may run on the executor, so the adapter is changed only on the UI thread.
     */
    private void postDoorsToUi (ArrayList<Door> doors) {
        activity.runOnUiThread(() -> showDoors (doors));
    }

    /**
     * Takes the shared controller and, if needed, a fresh executor with cleared markers, then
     * queues the load; the spinner shows only when the fragment is already visible.
     */
    @Override
    public void onStart () {
        super.onStart ();
        connection = PanelController.getInstance();
        viewDestroyed = false;
        if (isVisible()) {
            loadingLayout.setVisibility (View.VISIBLE);
        }
        if ((doorAdapter.executor == null) || doorAdapter.executor.isTerminated() || doorAdapter.executor.isShutdown()) {
            doorAdapter.executor = Executors.newSingleThreadExecutor();
            doorAdapter.pendingOps.clear();
        }
        submitLoadTask();
    }

    @Override
    public void onStop () {
        super.onStop();
        // The timer is stopped first so no new pass is queued while the adapter is released and
        // the connection cleared; running tasks use their own copy of the controller.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
        }
        doorAdapter.release ();
        connection = null;
        viewDestroyed = true;
        doorAdapter.clear();
        doorsList.setVisibility (View.GONE);
        ((SitesHome)activity).setAutoRestart(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a SitesHome host gets its navigation item selected, from the section number put in
        // by newInstance.
        if (context instanceof SitesHome) {
            SitesHome home = (SitesHome)context;
            if (getArguments() != null) {
                home.selectNavigationItem(getArguments().getInt("section_number"));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the view, resets the shared paging state, fills the list from the stored first
        // page and sets up the action bar; panel work starts later in onStart.
        activity = getActivity ();
        View rootView = inflater.inflate (R.layout.fragment_site_doors_activity, container, false);

        doorsList = rootView.findViewById(R.id.doorsListView);

        noDoorsLabel = rootView.findViewById(R.id.noDoorsLabel);

        loadingLayout = rootView.findViewById(R.id.loadingDoorsProgressBarLayout);

        DisplayMetrics disp = new DisplayMetrics ();
        activity.getWindowManager().getDefaultDisplay().getMetrics(disp);
        // Same rule as history rows: densityDpi divided by 7, at least 44; at 420 dpi it gives 60.
        int density = disp.densityDpi;
        int currentDefaultRowHeight = 44;
        density = density/7;
        if (density < currentDefaultRowHeight)
            doorsList.setMinimumHeight(currentDefaultRowHeight);
        else
            doorsList.setMinimumHeight(density);

        maxPage = 0;
        currentPage = 1;
        // Starts in state and flags order.
        sortMode = 2;

        doorsByIndex = new ConcurrentHashMap<>();
        ArrayList<Door> doors = new ArrayList<> ();
        int counter = 0;
        if (site != null) {
            doors = loadDoors(currentPage);
            if (doors != null) {
                Iterator<Door> iterator = doors.iterator();
                while (iterator.hasNext()) {
                    Door dr = iterator.next();
                    doorsByIndex.put(counter, dr);
                    counter++;
                }
            }
        }

        doorAdapter = new DoorListAdapter (activity, doors);
        if (activity != null) {
            doorAdapter.setActivity(activity);
        }
        if (site != null) {
            doorAdapter.setSite(site);
        }
        doorAdapter.initController();
        doorsList.setItemsCanFocus(false);
        doorsList.setAdapter(doorAdapter);
        // The list stays invisible until startRefreshTimer reveals it after the first load.
        doorsList.setVisibility (View.INVISIBLE);


        sortButton = rootView.findViewById (R.id.doorsSortButton);
        prevButton = rootView.findViewById (R.id.doorsPrevButton);
        nextButton = rootView.findViewById (R.id.doorsNextButton);

        prevButton.setVisibility (View.INVISIBLE);

        // maxPage was just set to 0 and nothing above changes it, so Next always starts hidden;
        // showNextButton reveals it after the load.
        if (maxPage == 0) {
            nextButton.setVisibility (View.INVISIBLE);
        }

        sortButton.setOnClickListener(this::onSortButtonClicked);
        nextButton.setOnClickListener(this::onNextClicked);
        prevButton.setOnClickListener(this::onPrevClicked);

        sortingPanel = rootView.findViewById (R.id.doorSorting);
        controlPanel = rootView.findViewById (R.id.doorControl);
        sortingPanel.setVisibility (View.GONE);
        controlPanel.setVisibility (View.GONE);

        View actionBarView = activity.getLayoutInflater ().
                inflate (R.layout.action_bar_site, container, false);
        ActionBar actionBar = ((SitesHome)activity).getSupportActionBar ();
        ActionBar.LayoutParams params = new ActionBar.LayoutParams (
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.START | Gravity.CENTER_VERTICAL
        );

        // The custom site bar replaces the default title; DISPLAY_SHOW_CUSTOM together with
        // DISPLAY_HOME_AS_UP becomes the full set of display options.
        if (actionBar != null) {
            actionBar.setCustomView (actionBarView, params);
            actionBar.setDisplayOptions (ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
            ((Toolbar) actionBarView.getParent()).setContentInsetsRelative (0, 0);
            if (site != null) {
                TextView siteName = actionBar.getCustomView().findViewById(R.id.siteName);
                siteName.setText(site.getSiteName());
            }
            (actionBar.getCustomView()).findViewById(R.id.siteName).setVisibility(View.VISIBLE);
            // Page title comes from the section string; elevation 0 removes the bar's shadow.
            TextView pageName = actionBar.getCustomView().findViewById(R.id.pageName);
            pageName.setText(activity.getApplicationContext().getString(R.string.title_section_site_doors));
            actionBar.setElevation (0f);
        }
        ((SitesHome)activity).getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).setMenuVisibility(true);
        // Rebuilds the options menu now that the drawer's menu is visible.
        activity.invalidateOptionsMenu();

        return rootView;
    }
}
