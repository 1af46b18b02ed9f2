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
import android.widget.Button;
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

import app.sitedata.Output;
import app.sitedata.SyncEntry;

/**
 * A fragment that displays the site's outputs.
 */
public class SiteOutputsFragment extends Fragment {
	private PanelController connectionService;
	private Timer refreshTimer;

	private Activity activity;

	private ListView outputsListView;
	private TextView noOutputsLabel;
	private ImageButton prevButton;
	private ImageButton nextButton;
	private ImageButton sortButton;
	private View sortPanel;
	private View controlPanel;
	private RelativeLayout loadingLayout;

	private OutputsListAdapter outputsAdapter;
	private ConcurrentHashMap<Integer, Output> outputsByIndex;

	private static int currentPage;
	private static int maxPage;
	//Sort modes are: 0 = by index, 1 = by name, 2 = by status
	private static int sortMode = 0;
	private SyncEntry site = null;

	private boolean stopped = false;

	/**
	 * Reads one page in the order set by sortMode. Any value other than 1 or 2 falls back to index
	 * order. Page -1 is the value passed wherever the whole site's list is wanted.
	 */
	private ArrayList<Output> getOutputsForPage(int page) {
		List<Output> outputs = null;
		switch(sortMode) {
			case 0: outputs = OutputRepository.Companion.listOutputsByPage(activity.getApplicationContext(), page, site.getId());
				break;
			case 1: outputs = OutputRepository.Companion.listOutputsByName(activity.getApplicationContext(), page, site.getId());
				break;
			case 2: outputs = OutputRepository.Companion.listOutputsByState(activity.getApplicationContext(), page, site.getId());
				break;
			default: outputs = OutputRepository.Companion.listOutputsByPage(activity.getApplicationContext(), page, site.getId());
		}
		ArrayList<Output> outputsList = new ArrayList<>();
		for(Output output : outputs) {
			outputsList.add(output);
		}
		return outputsList;
	}

	/**
	 * Besides reading the whole list, this stores sortBy in the static sortMode, so later page
	 * reads follow it. An unknown sortBy keeps the old mode but still returns index order.
	 */
	private ArrayList<Output> getSortedOutputs(int sortBy) {
		List<Output> outputs = null;
		//Sort modes are: 0 = by index, 1 = by name, 2 = by status
		switch(sortBy) {
			case 0: sortMode = 0;
				outputs = OutputRepository.Companion.listOutputsByPage(activity.getApplicationContext(), -1, site.getId());
				break;
			case 1: sortMode = 1;
				outputs = OutputRepository.Companion.listOutputsByName(activity.getApplicationContext(), -1, site.getId());
				break;
			case 2: sortMode = 2;
				outputs = OutputRepository.Companion.listOutputsByState(activity.getApplicationContext(), -1, site.getId());
				break;
			default:
				outputs = OutputRepository.Companion.listOutputsByPage(activity.getApplicationContext(), -1, site.getId());
		}
		ArrayList<Output> outputsList = new ArrayList<>();
		for(Output output : outputs) {
			outputsList.add(output);
		}
		return outputsList;
	}

	private void onSortToggleClick(View v) {
		toggleSortPanel();
	}

	private void onNextClick(View v) {

		//When user clicks, sets the current page and updates the list
		nextPage();
	}

	private void onPrevClick(View v) {

		//When user clicks, sets the current page and updates the list
		previousPage();
	}

	private void onSortByNameClick(View v) {
		// Sorting first rewrites every stored pageNum, so the page-1 read that follows sees the
		// new grouping.
		applySort(1);
		resetToFirstPage();
	}

	private void onSortByIndexClick(View v) {
		applySort(0);
		resetToFirstPage();
	}

	private void onSortByStateClick(View v) {
		applySort(2);
		resetToFirstPage();
	}

	private void onSortCancelClick(View v) {
		sortPanel.setVisibility(View.GONE);
	}

	private void notifyOutputsChanged() {
		outputsAdapter.notifyDataSetChanged();
	}

	/**
	 * Runs on the adapter's single-thread executor, queued by the refresh timer. It refreshes each
	 * listed output by its number and then closes the connection.
	 */
	private void refreshOutputs() {
		// onStop clears these fields while this task may still run.
		final PanelController connectionService = this.connectionService;
		final ExecutorService executor = outputsAdapter.executor;
		//While the session is open, refresh every listed output and then close the connection
		if (PanelController.getSessionId()> 0) {
			for (Enumeration<Integer> num = outputsByIndex.keys(); num.hasMoreElements();) {
				Output output = outputsByIndex.get(num.nextElement());
				if(output != null) {
					// The session and executor are checked again for each output because the
					// session can end, or the executor shut down, part way through the loop.
					if (PanelController.getSessionId() > 0 && !executor.isShutdown())
						connectionService.refreshOutput(activity.getApplicationContext(), output.getOutputID());
				}
			}
			connectionService.stopConnection();
			activity.runOnUiThread(this::notifyOutputsChanged);
		} else if(!stopped) {
			//The session has ended, so report it and stop refreshing
			Intent errorIntent = new Intent("closingConnectionFromFragment");
			LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(errorIntent);
			// Cancelling the timer stops further passes. Nothing restarts it until showOutputs
			// runs again.
			if (refreshTimer != null) {
				refreshTimer.cancel();
				refreshTimer.purge();
			}
		}
		// Clears the refresh marker so the timer may queue the next pass. It runs on both
		// branches, so a finished pass never blocks later ones.
		outputsAdapter.pendingTasks.remove((byte) 1);
	}

	private void showOutputs() {
		loadingLayout.setVisibility(View.GONE);
		outputsListView.setVisibility(View.VISIBLE);
		//Set the list adaptor to update with the most recent data set and show the updated list
		outputsAdapter.notifyDataSetChanged();
		//Set a refresh timer. Should refresh after a 10 second delay, then every 10 seconds from that point
		// A timer from an earlier start is stopped first, so only one keeps refreshing.
		if (refreshTimer != null) {
			refreshTimer.cancel();
		}
		refreshTimer = new Timer();
		refreshTimer.schedule(createRefreshTask(), 10000, 10000);
	}

	private void connectAndShowOutputs() {
		//While the session is open, load the outputs and show them
		if (PanelController.getSessionId() > 0) {
			connectOutputs();
			activity.runOnUiThread(this::showOutputs);
		} else if (!stopped) {
			//The session has ended, so report it and stop refreshing
			Intent errorIntent = new Intent("closingConnectionFromFragment");
			LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(errorIntent);
			if (refreshTimer != null) {
				refreshTimer.cancel();
				refreshTimer.purge();
			}
		}
		// Clears the connect marker. Until it is gone, the timer queues no refresh.
		outputsAdapter.pendingTasks.remove((byte) 0);
	}

	/**
	 * Runs on the UI thread when the site has no outputs. Paging and sorting are hidden because
	 * there is nothing to page or sort.
	 */
	private void showNoOutputs() {
		outputsAdapter.clear();
		outputsListView.setVisibility(View.GONE);
		nextButton.setVisibility(View.GONE);
		prevButton.setVisibility(View.GONE);
		sortButton.setVisibility(View.GONE);
		noOutputsLabel.setVisibility(View.VISIBLE);
	}

	private void showNextButton() {
		// Next stays hidden when every output fits on one page (maxPage 0 or 1).
		if(maxPage > 1) {
			nextButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Replaces the adapter contents and rebuilds outputsByIndex with keys 0..n-1 in list order;
	 * three outputs give keys 0, 1 and 2. The map is concurrent because the executor thread
	 * iterates it while the UI thread rebuilds it.
	 */
	private void setOutputs(ArrayList<Output> outputsToAdd) {
		outputsAdapter.clear();
		outputsAdapter.addAll(outputsToAdd);
		outputsByIndex.clear();
		int count = 0;
		for(Iterator<Output> outputIt = outputsToAdd.iterator(); outputIt.hasNext(); ) {
			outputsByIndex.put(count++, outputIt.next());
		}
		outputsAdapter.notifyDataSetChanged();
	}

	public static SiteOutputsFragment newInstance() {
		SiteOutputsFragment fragment = new SiteOutputsFragment();
		Bundle args = new Bundle();
		// onAttach reads this number back to select the matching navigation entry.
		args.putInt("section_number", 3);
		fragment.setArguments(args);
		return fragment;
	}

	private TimerTask createRefreshTask() {

		return new TimerTask() {
			@Override
			public void run() {
				// Runs on the timer thread. A missing or shut-down executor is replaced, and its
				// markers are cleared because tasks of the old executor will never remove them.
				if(outputsAdapter.executor == null || outputsAdapter.executor.isTerminated() || outputsAdapter.executor.isShutdown()) {
					// create new ExecutorService to manage adding and removing loaded output data
					outputsAdapter.executor = Executors.newSingleThreadExecutor();
					outputsAdapter.pendingTasks.clear();
				}
				//Queue a refresh only when no task is pending
				if(outputsAdapter.pendingTasks.size() == 0) {
					// At most one connect or refresh task is queued at a time, so passes slower
					// than the 10 second period do not pile up.
					queueRefresh();
				}
			}
		};
	}

	private void nextPage() {
		//If the current page is not the max page, increment currentPage
		if(currentPage != maxPage) {
			currentPage++;
		}

		if (site != null) {
			ArrayList<Output> outputsToAdd = getOutputsForPage(currentPage);
			if (outputsToAdd != null) {
				//Show the updated list on the GUI thread
				postOutputs(outputsToAdd);
			}
		}

		//Set the visibility of the prev/next buttons based on the current page
		if(currentPage == maxPage) {
			// Next is hidden on the last page. Prev is always shown after moving forward.
			nextButton.setVisibility(View.INVISIBLE);
		}
		activity.findViewById(R.id.outputsPrevButton).setVisibility(View.VISIBLE);
	}

	private void previousPage() {
		//If the current page is not the first page, decrement currentPage
		if(currentPage != 1) {
			currentPage--;
		}

		if (site != null) {
			ArrayList<Output> outputsToAdd = getOutputsForPage(currentPage);
			if (outputsToAdd != null) {
				//Show the updated list on the GUI thread
				postOutputs(outputsToAdd);
			}
		}

		//Set the visibility of the prev/next buttons based on the current page
		if(currentPage == 1) {
			prevButton.setVisibility(View.INVISIBLE);
		}
		nextButton.setVisibility(View.VISIBLE);
	}

	private void toggleSortPanel() {
		controlPanel.setVisibility(View.GONE);
		if(sortPanel.getVisibility() == View.VISIBLE) {
			sortPanel.setVisibility(View.GONE);
		} else {
			sortPanel.setVisibility(View.VISIBLE);
		}

		// Listeners are set on every toggle. Each call replaces the previous listener, so a button
		// never fires twice.
		Button panelControl = activity.findViewById(R.id.outputSortByName);
		panelControl.setOnClickListener(this::onSortByNameClick);
		panelControl = activity.findViewById(R.id.outputSortByIndex);
		panelControl.setOnClickListener(this::onSortByIndexClick);
		panelControl = activity.findViewById(R.id.outputSortByState);
		panelControl.setOnClickListener(this::onSortByStateClick);
		panelControl = activity.findViewById(R.id.outputSortCancel);
		panelControl.setOnClickListener(this::onSortCancelClick);
	}

	private void applySort(final int sortType) {
		ArrayList<Output> outputsToSort;
		if(site != null) {
			outputsToSort = getSortedOutputs(sortType);
			if (outputsToSort != null) {
				int count = 0;
				//Eight outputs per page
				for (Iterator<Output> it = outputsToSort.iterator(); it.hasNext(); count++) {
					Output o = it.next();
					// Eight per page, numbered from 1. Positions 0-7 get page 1 and 8-15 get page
					// 2, so the 17th output (count 16) gets page 3. Each output is saved so page
					// queries use the new grouping.
					o.setPageNum(count / 8 + 1);
					// The last output numbered has the highest page.
					maxPage = o.getPageNum();
					OutputRepository.Companion.updateOutput(activity.getApplicationContext(), o);
				}
			}
		}
	}

	private void queueRefresh() {
		// Add output refresh tasks
		if(outputsAdapter.executor != null && !outputsAdapter.executor.isShutdown()) {
			// The marker is added before submitting, so the task finds it to remove when it
			// finishes.
			// 1 marks a pending refresh task
			outputsAdapter.pendingTasks.add((byte) 1);
			outputsAdapter.executor.submit(this::refreshOutputs);
		}
	}

	private void queueConnect() {
		//Connect and display on a background thread
		if(outputsAdapter.executor != null && !outputsAdapter.executor.isShutdown()) {
			// 0 marks a pending connect task
			outputsAdapter.pendingTasks.add((byte) 0);
			outputsAdapter.executor.submit(this::connectAndShowOutputs);
		}
	}

	/**
	 * Runs on the executor. It syncs the output group if needed, then either reads the stored
	 * outputs or loads them over the connection. It then refreshes each output and shows the
	 * current page.
	 */
	private void connectOutputs() {
		// onStop clears the field while this task may still run.
		final PanelController connectionService = this.connectionService;
		List<Output> outputsForSite = new ArrayList<>();
		if(site != null) {
			if(!site.getOutputsChanged()) {
				connectionService.syncOutputGroup(activity.getApplicationContext());
			}
			// Stored outputs are used when the group is still unchanged after the sync attempt, or
			// when the outputs are already synced. Only a changed group with unsynced outputs
			// triggers a load.
			if(!site.getOutputsChanged() || site.getOutputsSynced()) {
				if (site != null) {
					ArrayList<Output> outputsToAdd = getOutputsForPage(-1);
					if (outputsToAdd != null) {
						outputsForSite.addAll(outputsToAdd);
					}
				}
			} else {
				//Get outputs for site
				if (connectionService.loadOutputsForUi(activity, null)) {
					if (site != null) {
						site.resetOutputs();
						ArrayList<Output> outputsToAdd = getOutputsForPage(-1);
						if (outputsToAdd != null) {
							outputsForSite.addAll(outputsToAdd);
							//The site only counts as synced when every output was handled
							boolean allSynced = true;
							for (Output output : outputsForSite) {
								// Because of &&, once one rename returns false, the remaining
								// outputs are not renamed in this pass and the site stays
								// unsynced.
								allSynced = allSynced && connectionService.renameOutputIfChanged(activity.getApplicationContext(), output.getOutputID());
							}

							if (allSynced) {
								// Only a pass where every rename succeeded marks the site synced
								// and saves it, then drops, renames and renumbers its
								// shortcuts.
								site.setOutputsSynced(true);
								site.setOutputsChanged(false);
								SiteRepository.Companion.saveSite(activity.getApplicationContext(), site);
								ShortcutHelper.Companion.removeUnusedOutputShortcuts(activity.getApplicationContext(), site.getId());
								ShortcutHelper.Companion.refreshOutputShortcuts(activity.getApplicationContext(), site.getId());
								ShortcutHelper.Companion.renumberShortcuts(activity.getApplicationContext(), site.getId());
							}
						}
					}
				}
			}

			for(Output output : outputsForSite) {
				connectionService.refreshOutput(activity.getApplicationContext(), output.getOutputID());
				// maxPage becomes the highest stored pageNum seen, so it only grows during this
				// pass. applySort below then sets it from the sortOrders it writes.
				if(maxPage < output.getPageNum()) {
					maxPage = output.getPageNum();
				}
			}
			connectionService.stopConnection();
			if(outputsForSite.size() == 0) {
				activity.runOnUiThread(this::showNoOutputs);
			} else {
				activity.runOnUiThread(() -> noOutputsLabel.setVisibility(View.GONE));

				// Re-applies the current sort so that every pageNum is rewritten before the
				// current page is read. Next is shown only after, from the maxPage it sets.
				applySort(sortMode);
				activity.runOnUiThread(this::showNextButton);

				if (site != null) {
					ArrayList<Output> outputsToAdd = getOutputsForPage(currentPage);
					if (outputsToAdd != null) {
						//Show the updated list on the GUI thread
						postOutputs(outputsToAdd);
					}
				}
			}
		}
	}
	/**
	 * setOutputs touches views, so it is always posted to the UI thread. Callers may run on the
	 * executor.
	 */
	private void postOutputs(final ArrayList<Output> outputsToAdd) { activity.runOnUiThread(() -> setOutputs(outputsToAdd)); }

	private void resetToFirstPage() {
		currentPage = 1;
		// There is no next button when everything fits on one page or no pages are known yet
		// (maxPage 0).
		if(1 == maxPage || maxPage == 0) {
			nextButton.setVisibility(View.INVISIBLE);
		} else {
			nextButton.setVisibility(View.VISIBLE);
		}
		prevButton.setVisibility(View.INVISIBLE);

		if (site != null) {
			ArrayList<Output> outputsToAdd = getOutputsForPage(currentPage);
			if (outputsToAdd != null) {
				//Show the updated list on the GUI thread
				postOutputs(outputsToAdd);
			}
		}
		sortPanel.setVisibility(View.GONE);
	}

	/**
	 * Gets the connection manager and makes sure a live single-thread executor exists. It then
	 * queues the first connect, whose task shows the list and starts the refresh timer.
	 */
	@Override
	public void onStart() {
		super.onStart();

		connectionService = PanelController.getInstance();
		// Cleared on each start, so a session that ends after a pause and resume is reported.
		stopped = false;

		if(isVisible()) {
			loadingLayout.setVisibility(View.VISIBLE);
		}

		if(outputsAdapter.executor == null || outputsAdapter.executor.isTerminated() || outputsAdapter.executor.isShutdown()) {
			// create new ExecutorService to manage adding and removing loaded output data
			outputsAdapter.executor = Executors.newSingleThreadExecutor();
			outputsAdapter.pendingTasks.clear();
		}

		queueConnect();

	}

	/**
	 * Stops the timer first so no new pass is queued, then releases the adapter. The stopped flag
	 * makes tasks still queued skip the session-ended report.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer.purge();
		}

		outputsAdapter.release();
		connectionService = null;
		stopped = true;
		outputsAdapter.clear();
		outputsListView.setVisibility(View.GONE);
		((SitesHome) activity).setAutoRestart(true);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof SitesHome) {
			final SitesHome home = (SitesHome) context;
			if (getArguments() != null) {
				home.selectNavigationItem(getArguments().getInt("section_number"));
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {
		activity = getActivity();
		View rootView = inflater.inflate(R.layout.fragment_site_outputs_activity, container, false);
		outputsListView = rootView.findViewById(R.id.outputsListView);
		noOutputsLabel = rootView.findViewById(R.id.noOutputsLabel);
		loadingLayout = rootView.findViewById(R.id.loadingOutputsProgressBarLayout);
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Minimum row height scales with screen density and has a floor of 44. At 160 dpi this
		// gives 22, which is raised to 44; at 480 dpi it gives 68.
		int height = (metrics.densityDpi)/7;
		if(height < 44) {
			outputsListView.setMinimumHeight(44);
		} else {
			outputsListView.setMinimumHeight(height);
		}

		// These fields are static, so they are reset here for each new view. Sorting starts by
		// status (mode 2).
		maxPage = 0;
		currentPage = 1;
		sortMode = 2;
		outputsByIndex = new ConcurrentHashMap<>();

		ArrayList<Output> outputsToAdd = new ArrayList<>();
		// Without a site the list starts empty, and the connect task fills it later.
		if (site != null) {
			outputsToAdd = getOutputsForPage(currentPage);
		}

		int count = 0;
		for (Iterator<Output> outputIt = outputsToAdd.iterator(); outputIt.hasNext(); ) {
			outputsByIndex.put(count++, outputIt.next());
		}

		// create our list and custom adapter
		// use my custom Adapter class for the ListAdapter
		outputsAdapter = new OutputsListAdapter(activity, outputsToAdd);

		if(activity != null) {
			outputsAdapter.setActivity(activity);
		}
		if(site != null) {
			outputsAdapter.setSite(site);
		}

		outputsAdapter.initOutputManager(activity);

		if(outputsListView != null) {
			outputsListView.setItemsCanFocus(false);
			outputsListView.setAdapter(outputsAdapter);
			// The list stays hidden until showOutputs swaps the loading layout for it.
			outputsListView.setVisibility(View.INVISIBLE);
		}

		sortButton = rootView.findViewById(R.id.outputsSortButton);
		prevButton = rootView.findViewById(R.id.outputsPrevButton);
		nextButton = rootView.findViewById(R.id.outputsNextButton);
		prevButton.setVisibility(View.INVISIBLE);
		// maxPage is always 0 here, so next starts hidden until showNextButton runs.
		if(maxPage == 0) {
			nextButton.setVisibility(View.INVISIBLE);
		}

		sortButton.setOnClickListener(this::onSortToggleClick);
		nextButton.setOnClickListener(this::onNextClick);
		prevButton.setOnClickListener(this::onPrevClick);
		sortPanel = rootView.findViewById(R.id.outputSorting);
		controlPanel = rootView.findViewById(R.id.outputControl);
		sortPanel.setVisibility(View.GONE);
		controlPanel.setVisibility(View.GONE);

		// Set custom action bar
		View actionbarView = activity.getLayoutInflater().inflate(R.layout.action_bar_site, container, false);
		ActionBar actionbar = ((SitesHome) activity).getSupportActionBar();
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START|Gravity.CENTER_VERTICAL);

		if(actionbar != null) {
			actionbar.setCustomView(actionbarView, layoutParams);
			// show the custom view with home as up
			actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
			((Toolbar) actionbarView.getParent()).setContentInsetsRelative(0,0);

			if (site != null) {
				((TextView) actionbar.getCustomView().findViewById(R.id.siteName)).setText(site.getSiteName());
			}
			actionbar.getCustomView().findViewById(R.id.siteName).setVisibility(View.VISIBLE);
			((TextView) actionbar.getCustomView().findViewById(R.id.pageName)).setText(activity.getApplicationContext().getString(R.string.title_section_site_outputs));
			actionbar.setElevation(0.0F);
		}

		((SitesHome) activity).getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).setMenuVisibility(true);
		activity.invalidateOptionsMenu();

		return rootView;
	}

	public void setSite(SyncEntry site) {
		this.site = site;
	}

}
