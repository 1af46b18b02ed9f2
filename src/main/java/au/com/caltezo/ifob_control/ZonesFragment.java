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
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import app.sitedata.SyncEntry;
import app.sitedata.Zone;

/**
 * Zones tab for a site.
 */

public class ZonesFragment extends Fragment {
    /**
     * refreshShownZones refreshes zones only while this is false.
     */
    boolean refreshPaused = false;
    private ImageButton sortButton;
    private ImageButton prevButton;
    private ImageButton nextButton;
    /**
     * These are static, so paging and sort order are shared by every instance of this fragment.
     * onCreateView resets them to page 1, no pages counted and sort by status.
     */
    private static int lastPage;
    private static int currentPage;
    private View sortPanel;
    /**
     * Sort codes are 0 area name, 1 index, 2 status and 3 bypass. Any other value loads by index.
     */
    private static int sortMode;
    private ListView zonesListView;
    private TextView noZonesLabel;
    private RelativeLayout loadingLayout;
    /**
     * Keys are positions 0.. on the shown page. The map is rebuilt on the UI thread while
     * refreshShownZones reads it on the executor thread, hence the concurrent map.
     */
    private ConcurrentHashMap<Integer, Zone> zonesByIndex;
    private PanelController sessionManager;
    private ZoneAdapter zonesAdapter; // stores and manages the zones
    private SyncEntry site;
    private Activity activity;
    private Timer refreshTimer;
    private boolean stopped = false;


    /**
     * The page never goes below 1. The prev button hides on page 1, and the next button is always
     * re-enabled.
     */
    private void previousPage(){
        //decrement page number
        if(currentPage!=1){
            currentPage--;
        }
        //repopulate list
        if(site != null) {
            showPage(loadPage(currentPage));
        }
        //if current page = 1, disable prev btn
        if (currentPage==1){
            prevButton.setVisibility(View.INVISIBLE);
        }
        //enable next btn
        nextButton.setVisibility(View.VISIBLE);
    }

    /**
     * Buttons are found through the activity, not this fragment's root view, and rebound on every
     * toggle. setOnClickListener replaces the listener, so repeats do not stack.
     */
    private void toggleSortPanel(){
        //show or hide sort panel
        if(sortPanel.getVisibility() == View.VISIBLE){
            //hide
            sortPanel.setVisibility(View.GONE);
        }else{
            //show
            sortPanel.setVisibility(View.VISIBLE);
        }
        //assign listeners to sort panel buttons
        activity.findViewById(R.id.zoneSortByIndex).setOnClickListener(this::sortByIndex);
        activity.findViewById(R.id.zoneSortByAreaName).setOnClickListener(this::sortByAreaName);
        activity.findViewById(R.id.zoneSortByStatus).setOnClickListener(this::sortByStatus);
        activity.findViewById(R.id.zoneSortByBypass).setOnClickListener(this::sortByBypass);
        activity.findViewById(R.id.zoneSortByCancel).setOnClickListener(this::hideSortPanel);
    }

    /**
     * Passes -1 instead of a page number. It stores the chosen code in the static sortMode so
     * later loadPage calls use the same order. An unknown code loads by index but leaves sortMode
     * unchanged.
     */
    private ArrayList<Zone> loadSortedZones(int sortAlgm){
        List<Zone> zonesToLoad;
        //sort them
        switch(sortAlgm) {
            //1 = sort by index
            case 1:
                sortMode = sortAlgm;
                zonesToLoad = ZoneAccess.Companion.listZonesSortedById(activity.getApplicationContext(), -1, site.getId());
                break;
            //2 = sort by status
            case 2:
                sortMode = sortAlgm;
                zonesToLoad = ZoneAccess.Companion.listZonesByAlarmMemory(activity.getApplicationContext(), -1, site.getId());
                break;
            //3 = sort by bypass
            case 3:
                sortMode = sortAlgm;
                zonesToLoad = ZoneAccess.Companion.listBypassedZonesForPage(activity.getApplicationContext(), -1, site.getId());
                break;
            //0 = sort by area name
            case 0:
                sortMode = 0;
                zonesToLoad = ZoneAccess.Companion.listZonesForPage(activity.getApplicationContext(), -1, site.getId());
                break;
            default:
                zonesToLoad = ZoneAccess.Companion.listZonesSortedById(activity.getApplicationContext(), -1, site.getId());
        }
        ArrayList<Zone> zones = new ArrayList<>();
        for (Zone z:zonesToLoad) {
            zones.add(z);
        }
        return zones;
    }

    /**
     * The order comes from the static sortMode, not from a parameter.
     */
    private ArrayList<Zone> loadPage(int page){
        List<Zone> zonesToLoad;
        switch(sortMode){
            //0 = show page sorted by area name
            case 0:
                zonesToLoad = ZoneAccess.Companion.listZonesForPage(activity.getApplicationContext(), page, site.getId());
                break;
            //1 = show page sorted by index
            case 1:
                zonesToLoad = ZoneAccess.Companion.listZonesSortedById(activity.getApplicationContext(), page, site.getId());
                break;
            //2 = show page sorted by status
            case 2:
                zonesToLoad = ZoneAccess.Companion.listZonesByAlarmMemory(activity.getApplicationContext(), page, site.getId());
                break;
            //3 = show page sorted by bypass
            case 3:
                zonesToLoad = ZoneAccess.Companion.listBypassedZonesForPage(activity.getApplicationContext(), page, site.getId());
                break;
            default:
                zonesToLoad = ZoneAccess.Companion.listZonesSortedById(activity.getApplicationContext(), page, site.getId());
        }
        ArrayList<Zone> zones = new ArrayList<>();
        for (Zone z:zonesToLoad) {
            zones.add(z);
        }
        return zones;
    }

    private void onSortButtonClick(View view){
        toggleSortPanel();
    }

    private void  onNextClick(View view){
        nextPage();
    }

    private void onPrevClick(View view){
        previousPage();
    }

    private void notifyAdapterChanged() {
        zonesAdapter.notifyDataSetChanged();
    }

    /**
     * Refreshes each zone on the shown page from the panel, then stops the connection. The per-zone
     * check stops refreshing once refreshPaused is set, the connection drops or the executor shuts
     * down. With no connection, and before onStop, it broadcasts closingConnectionFromFragment and
     * stops the timer.
     */
    private void refreshShownZones() {
        if (PanelController.getSessionId() > 0) {
            Enumeration<Integer> keys = zonesByIndex.keys();
            Integer key;
            Zone z;
            while (keys.hasMoreElements()) {
                key = keys.nextElement();
                z = zonesByIndex.get(key);
                if (z != null && refreshPaused == false && PanelController.getSessionId() > 0 && zonesAdapter.executor.isShutdown() == false) {
                    sessionManager.syncZoneDetailsForUi(activity.getApplicationContext(), z.getZoneID());
                }
            }
            sessionManager.stopConnection();
            activity.runOnUiThread(this::notifyAdapterChanged);
        } else if (stopped == false) {
            Intent intent = new Intent("closingConnectionFromFragment");
            LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent);
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer.purge();
            }
        }
        //mark job as done
        zonesAdapter.pending.remove(JOB_REFRESH_SHOWN_ZONES);
    }

    private void showZoneList() {
        loadingLayout.setVisibility(View.GONE);
        zonesListView.setVisibility(View.VISIBLE);
        zonesAdapter.notifyDataSetChanged();
        refreshTimer = new Timer();
        // The first refresh fires 10 s after the list is shown.
        refreshTimer.schedule(createRefreshTask(), 10000L, 10000L);//SEND A REQUEST TO REFRESH EVERY 10 SECONDS
    }

    /**
     * This runs on the executor thread; view changes are posted to the UI thread.
     */
    private void loadZonesTask() {
        if (PanelController.getSessionId() > 0) {
            loadZonesFromSite();
            activity.runOnUiThread(this::showZoneList);
        } else if (stopped == false) {
            Intent intent = new Intent("closingConnectionFromFragment");
            LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent);
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer.purge();
            }
        }
        //mark job as done
        zonesAdapter.pending.remove(JOB_LOAD_ZONES);
    }

    /**
     * These are markers in zonesAdapter.pending; the values only need to be distinct.
     */
    private static final byte JOB_REFRESH_SHOWN_ZONES = 1;
    private static final byte JOB_LOAD_ZONES = 0;

    private void showNoZones() {
        zonesAdapter.clear();
        zonesListView.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);
        prevButton.setVisibility(View.GONE);
        sortButton.setVisibility(View.GONE);
        noZonesLabel.setVisibility(View.VISIBLE);
    }

    /**
     * The next button appears only when there is more than one page.
     */
    private void showNextButton(){
        if(lastPage>1) {
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This must run on the UI thread because it changes the adapter. zonesByIndex is rebuilt with
     * keys 0.. in page order.
     */
    private void updateZoneList(ArrayList<Zone> zoneList){
        zonesAdapter.clear();
        zonesAdapter.addAll(zoneList);
        zonesByIndex.clear();
        int i = 0;
        for (final Zone curZone : zoneList) {
            zonesByIndex.put(i++, curZone);
        }
        zonesAdapter.notifyDataSetChanged();
    }

    private void sortByIndex(View view){
        applySort(1);
        resetPaging();
    }

    private void sortByAreaName(View view){
        applySort(0);
        resetPaging();
    }

    private void sortByStatus(View view){
        applySort(2);
        resetPaging();
    }

    private void sortByBypass(View view){
        applySort(3);
        resetPaging();
    }

    private void hideSortPanel(View view){
        sortPanel.setVisibility(View.GONE);
    }

    /**
     * onAttach passes the 2 stored under section_number to SitesHome.selectNavigationItem.
     */
    public static ZonesFragment newInstance(){
        ZonesFragment fragment = new ZonesFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", 2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The parameter shadows the sortMode field; loadSortedZones is what updates the field. Every
     * returned zone, installed or not, gets a page number saved to the store.
     */
    private void applySort(int sortMode){
        if (site != null) {
            ArrayList<Zone> sortedZones = loadSortedZones(sortMode);
            if (sortedZones != null) {
                int i = 0;
                // Positions 0-7 get sequence 1 and 8-15 get 2, so 20 zones span sequences 1 to 3.
                for (Zone z : sortedZones) {
                    //eight zones per page
                    z.setPageNum((i / 8) + 1);
                    ZoneAccess.Companion.updateZone(activity.getApplicationContext(), z);
                    i++;
                }
            }
        }
    }

    /**
     * The timer task submits work only while pending is empty. Each job therefore removes its own
     * marker when it ends, on every path. A marker left behind would stop all further periodic
     * refreshes.
     */
    private void scheduleShownZonesRefresh() {
        if (this.zonesAdapter.executor != null && this.zonesAdapter.executor.isShutdown() == false) {
            // The marker goes in first: a job that ends before it was added would leave it for good.
            zonesAdapter.pending.add(JOB_REFRESH_SHOWN_ZONES);

            zonesAdapter.executor.submit(this::refreshShownZones);
        }
    }

    private void scheduleLoad() {
        if (this.zonesAdapter.executor != null && this.zonesAdapter.executor.isShutdown() == false) {
            zonesAdapter.pending.add(JOB_LOAD_ZONES);

            zonesAdapter.executor.submit(this::loadZonesTask);
        }
    }

    /**
     * This runs on the executor thread. If the zones are not marked changed, the zone group is
     * checked with the panel first. The stored list is used while they are unchanged or synced;
     * otherwise it loads the zones and syncs each installed zone's name and area. The flags are
     * flipped and saved only when every request succeeds, so this path is taken again until one
     * pass fully succeeds.
     */
    private void loadZonesFromSite() {
        List<Zone> zones = new ArrayList<Zone>();
        if (site != null) {
            if (site.getPointsChanged() == false) {
                sessionManager.syncPointGroup(activity.getApplicationContext());
            }
            if (site.getPointsChanged() == false || site.getPointsSynced() == true) {
                if (site != null) {
                    zones.addAll(loadPage(-1));
                }
            } else {
                if (sessionManager.loadZonesForUi(activity, null) == true) {
                    if (site != null) {
                        site.resetZones();
                        ArrayList<Zone> loadedZones = loadPage(-1);
                        if (loadedZones != null) {
                            zones.addAll(loadedZones);
                            //stays true only while every installed zone's refresh request succeeds
                            boolean allRequested = true;
                            for (Zone zone : zones) {
                                if (zone.getStatus().intValue() != DeviceState.NOT_INSTALLED.getCode() && zone.getStatus().intValue() != DeviceState.NOT_USED.getCode()) {
                                    // After the first failure the && short-circuits, so no further
                                    // zones are asked for a refresh.
                                    if (allRequested == true && sessionManager.refreshZoneNameAndArea(activity.getApplicationContext(), zone.getZoneID()) == true) {
                                        continue;
                                    }
                                    allRequested = false;
                                }
                            }
                            if (allRequested == true) {
                                site.setPointsChanged(Boolean.FALSE);
                                site.setPointsSynced(Boolean.TRUE);
                                SiteRepository.Companion.saveSite(activity.getApplicationContext(), site);
                            }
                        }
                    }
                }
            }
            // With no zones, the connection is still stopped and the empty state replaces the list
            // and all buttons.
            if (zones.size() == 0) {
                sessionManager.stopConnection();
                activity.runOnUiThread(this::showNoZones);
            } else {
                activity.runOnUiThread(() -> noZonesLabel.setVisibility(View.GONE));
                for (Zone zone : zones) { //REFRESH EACH INSTALLED ZONE
                    if (zone.getStatus().intValue() != DeviceState.NOT_INSTALLED.getCode() && zone.getStatus().intValue() != DeviceState.NOT_USED.getCode()) {
                        sessionManager.syncZoneDetailsForUi(activity.getApplicationContext(), zone.getZoneID());
                        //calculate last page
                        if (lastPage < zone.getPageNum()) {
                            // lastPage ends up as the highest sequence among installed zones. It
                            // only grows here and is reset to 0 only in onCreateView.
                            lastPage = zone.getPageNum();
                        }
                    }
                }
                sessionManager.stopConnection();
                activity.runOnUiThread(this::showNextButton);
                // Re-saves page numbers in the current order before the current page is shown.
                applySort(sortMode);
                if (site != null) {
                    showPage(loadPage(currentPage));
                }
            }
        }
    }

    /**
     * Callers run off the UI thread, so the adapter update is posted.
     */
    private void showPage(ArrayList<Zone> pagedZones){
        activity.runOnUiThread(() -> updateZoneList(pagedZones));
    }

    /**
     * This is called after every sort, since page numbers have just been renewed. The next button
     * stays hidden when lastPage is 0 (nothing counted yet) or 1.
     */
    private void resetPaging() {
        //change current page to 1
        currentPage = 1;
        //update last page number and buttons
        if (1 == lastPage || lastPage == 0) {
            nextButton.setVisibility(View.INVISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
        }
        prevButton.setVisibility(View.INVISIBLE);
        //update list
        if(site != null) {
            showPage(loadPage(currentPage));
        }
        //close sort panel
        sortPanel.setVisibility(View.GONE);
    }

    /**
     * This runs every 10 s on the Timer thread. A shut-down or terminated executor is replaced and
     * pending is cleared, because markers of jobs that can no longer run would never be removed. A
     * tick is skipped while any job is still pending.
     */
    private TimerTask createRefreshTask() {
        return new TimerTask() {
            @Override
            public void run() {
                if (zonesAdapter.executor == null || zonesAdapter.executor.isTerminated() == true || zonesAdapter.executor.isShutdown() == true) {
                    zonesAdapter.executor = Executors.newSingleThreadExecutor();
                    zonesAdapter.pending.clear();
                }
                if (zonesAdapter.pending.size() == 0) {
                    scheduleShownZonesRefresh();
                }
            }
        };
    }

    /**
     * The increment stops at lastPage, and the next button hides on reaching it.
     */
    private void nextPage(){
        //increment page number
        if(currentPage!=lastPage){
            currentPage++;
        }
        //repopulate list
        if (site != null) {
            showPage(loadPage(currentPage));
        }
        //if current page = last, disable next btn
        if(currentPage == lastPage){
            nextButton.setVisibility(View.INVISIBLE);
        }
        //enable prev btn
        prevButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        sessionManager = PanelController.getInstance();
        if (isVisible()) {
            loadingLayout.setVisibility(View.VISIBLE);
        }
        // Ensures a live executor exists before the first refresh is scheduled. Markers from a
        // replaced executor are dropped.
        if (zonesAdapter.executor == null || zonesAdapter.executor.isTerminated() == true || zonesAdapter.executor.isShutdown() == true) {
            zonesAdapter.executor = Executors.newSingleThreadExecutor();
            zonesAdapter.pending.clear();
        }
        this.scheduleLoad();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
        }
        zonesAdapter.release();
        sessionManager = null;
        // After this, the no-connection branches of still-queued jobs no longer broadcast or touch
        // the timer.
        stopped = true;
        zonesAdapter.clear();
        zonesListView.setVisibility(View.GONE);
        ((SitesHome) activity).setAutoRestart(true);
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        if(context instanceof SitesHome){
            SitesHome sitesHome = (SitesHome) context;
            if(getArguments() != null) {
                sitesHome.selectNavigationItem(getArguments().getInt("section_number"));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        View rootView = inflater.inflate(R.layout.fragment_site_zones_activity, container, false);
        zonesListView = rootView.findViewById(R.id.zonesListView);
        noZonesLabel = rootView.findViewById(R.id.noZonesLabel);
        loadingLayout = rootView.findViewById(R.id.loadingZonesProgressBarLayout);
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The minimum height is densityDpi / 7, at least 44. For example, 480 dpi gives 68, and
        // 160 dpi gives 22, which is raised to 44.
        int minHeight = dm.densityDpi / 7;
        if (minHeight < 44) {
            minHeight = 44;
        }
        zonesListView.setMinimumHeight(minHeight);

        // Each new view starts on page 1, sorted by status, with no pages counted.
        lastPage = 0;
        currentPage = 1;
        sortMode = 2; //default is by status
        zonesByIndex = new ConcurrentHashMap<Integer, Zone>();
        ArrayList<Zone> pagedZones = new ArrayList<Zone>();
        if (this.site != null) {
            pagedZones = this.loadPage(currentPage);
            if (pagedZones != null) {
                int i = 0;
                for (Zone z : pagedZones) {
                    zonesByIndex.put(i++, z);
                }
            }
        }
        zonesAdapter = new ZoneAdapter(activity, pagedZones);

        if (this.site != null) {
            this.zonesAdapter.setSite(this.site);
        }
        zonesAdapter.initZoneController();
        if (activity != null) {
            zonesAdapter.setActivity(activity);
        }
        zonesListView.setAdapter(zonesAdapter);
        zonesListView.setVisibility(View.INVISIBLE);
        //set up navigation buttons
        sortButton = rootView.findViewById(R.id.zonesSortButton);
        prevButton = rootView.findViewById(R.id.zonesPrevButton);
        nextButton = rootView.findViewById(R.id.zonesNextButton);

        prevButton.setVisibility(View.INVISIBLE);
        if (lastPage == 0){
            nextButton.setVisibility(View.INVISIBLE);
        }

        sortButton.setOnClickListener(this::onSortButtonClick);
        nextButton.setOnClickListener(this::onNextClick);
        prevButton.setOnClickListener(this::onPrevClick);
        //initially hide sort panel
        sortPanel = rootView.findViewById(R.id.zoneSorting);
        sortPanel.setVisibility(View.GONE);
        // Inflate the custom action bar view
        View customActionBarView = activity.getLayoutInflater().inflate(R.layout.action_bar_site, container, false);
        ActionBar actionBar = ((SitesHome) activity).getSupportActionBar();
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START | Gravity.CENTER_VERTICAL);

        if (actionBar != null) {
            actionBar.setCustomView(customActionBarView, layoutParams);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
            Toolbar parent = (Toolbar) customActionBarView.getParent();
            parent.setContentInsetsRelative(0, 0);
            if (this.site != null) {
                ((TextView) actionBar.getCustomView().findViewById(R.id.siteName)).setText(this.site.getSiteName());
            }
            actionBar.getCustomView().findViewById(R.id.siteName).setVisibility(View.VISIBLE);
            ((TextView) actionBar.getCustomView().findViewById(R.id.pageName)).setText(activity.getApplicationContext().getString(R.string.title_section_site_zones));
            actionBar.setElevation(0.0F);
        }
        ((SitesHome) activity).getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).setMenuVisibility(true);
        activity.invalidateOptionsMenu();
        return rootView;
    }

    /**
     * Call this before onCreateView. While site is null, every zone load is skipped and the list
     * stays empty.
     */
    public void setSite(SyncEntry site){
        this.site = site;
    }
}
