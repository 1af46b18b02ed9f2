/*
 * Runs a navigation drawer: a ListView of nine sections inside a DrawerLayout, reporting each
 * chosen position to the host activity through NavigationDrawerCallbacks. The host must be a
 * SitesHome that implements that interface, and onAttach enforces the interface. The chosen
 * position lives in currentSelectedPosition, which is saved to the Bundle and restored in
 * onCreate. selectItem and setSelectedItem both update it and the checked row. The activity must
 * call setUp after the views exist; until then drawerLayout and drawerToggle are null, and
 * onOptionsItemSelected and openDrawerIfNotLearned use them without a check.
 */
package au.com.caltezo.ifob_control;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import au.com.caltezo.ifobcontrol.R;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;

import java.util.ArrayList;

public class NavigationDrawerFragment extends Fragment {

    /**
     * Bundle key that carries the selected position across recreation. It is written in
     * onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * Preference key recording that the user has opened the drawer by hand; once it is true,
     * openDrawerIfNotLearned no longer opens the drawer itself.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * Loaded from the default shared preferences in onCreate, and set to true the first time
     * onDrawerOpened runs.
     */
    private boolean userLearnedDrawer;

    /**
     * True only when onCreate received saved state, so the drawer is not opened again
     * automatically after a recreation such as a rotation.
     */
    private boolean fromSavedInstanceState;
    /**
     * Index into the list built by createNavigationItems; 0 is the areas section, so a fresh start
     * selects areas.
     */
    private int currentSelectedPosition = 0;

    /**
     * The drawer view found in setUp; it is the argument DrawerLayout needs for closeDrawer,
     * openDrawer and isDrawerOpen.
     */
    private View fragmentContainerView;

    private ListView drawerListView;
    private ActionBarDrawerToggle drawerToggle;

    private DrawerLayout drawerLayout;

    private NavigationDrawerCallbacks callbacks;

    /**
     * Builds the entries in display order, and each list index is the position later passed to
     * onNavigationDrawerItemSelected. Icons are resolved against ctx's theme; onCreateView passes
     * the action bar's themed context.
     */
    private ArrayList<NavigationItem> createNavigationItems(Context ctx) {

        NavigationItem areasNavigationItem =
                new NavigationItem(ResourcesCompat.getDrawable(getResources(), R.drawable.nav_menu_areas, ctx.getTheme()), getResources().getString(R.string.title_section_site_areas));

        NavigationItem zonesNavigationItem =
                new NavigationItem(ResourcesCompat.getDrawable(getResources(), R.drawable.nav_menu_zones, ctx.getTheme()), getResources().getString(R.string.title_section_site_zones));

        NavigationItem outputsNavigationItem =
                new NavigationItem(ResourcesCompat.getDrawable(getResources(), R.drawable.nav_menu_outputs, ctx.getTheme()), getResources().getString(R.string.title_section_site_outputs));

        NavigationItem doorsNavigationItem =
                new NavigationItem(ResourcesCompat.getDrawable(getResources(), R.drawable.nav_menu_doors, ctx.getTheme()), getResources().getString(R.string.title_section_site_doors));

        NavigationItem troublesNavigationItem =
                new NavigationItem(ResourcesCompat.getDrawable(getResources(), R.drawable.nav_menu_troubles, ctx.getTheme()), getResources().getString(R.string.title_section_site_troubles));

        NavigationItem historyNavigationItem =
                new NavigationItem(ResourcesCompat.getDrawable(getResources(), R.drawable.nav_menu_history, ctx.getTheme()), getResources().getString(R.string.title_section_site_history));

        NavigationItem messagesNavigationItem =
                new NavigationItem(ResourcesCompat.getDrawable(getResources(), R.drawable.nav_menu_messages, ctx.getTheme()), getResources().getString(R.string.title_section_site_messages));

        NavigationItem installerNavigationItem =
                new NavigationItem(ResourcesCompat.getDrawable(getResources(), R.drawable.nav_menu_installer, ctx.getTheme()), getResources().getString(R.string.title_section_site_installer_info));

        NavigationItem systemNavigationItem =
                new NavigationItem(ResourcesCompat.getDrawable(getResources(), R.drawable.nav_menu_system, ctx.getTheme()), getResources().getString(R.string.title_section_site_system_info));


        ArrayList<NavigationItem> navigationItems = new ArrayList<NavigationItem>();
        navigationItems.add(areasNavigationItem);
        navigationItems.add(zonesNavigationItem);
        navigationItems.add(outputsNavigationItem);
        navigationItems.add( doorsNavigationItem);
        navigationItems.add( troublesNavigationItem);
        navigationItems.add( historyNavigationItem);
        navigationItems.add( messagesNavigationItem);

        // System info is added before installer info, so position 7 is system and 8 is installer,
        // although the items are built the other way round. The callback's mapping of positions
        // relies on this order.
        navigationItems.add( systemNavigationItem);
        navigationItems.add(installerNavigationItem);

        return navigationItems;
    }

    /**
     * Returns null when the fragment is not attached. The cast throws ClassCastException if the
     * host is any activity other than a SitesHome.
     */
    private ActionBar getActionBar() {
        ActionBar actionBar = null;

        SitesHome sitesHome = ((SitesHome) getActivity());
        if (sitesHome != null)
            actionBar = sitesHome.getSupportActionBar();

        return actionBar;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, the fragment would not get onCreateOptionsMenu or onOptionsItemSelected
        // calls.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails here, with the exception rethrown
            // carrying a clearer message.
            callbacks = (NavigationDrawerCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // drawerToggle is null until setUp runs, so a configuration change before then is only
        // passed to super.
        if (drawerToggle != null)
            drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The persisted flag survives app restarts; it defaults to false, so a first install opens
        // the drawer automatically.
        userLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity())
                                 .getBoolean(PREF_USER_LEARNED_DRAWER, false);

        if (savedInstanceState != null) {
            currentSelectedPosition =
                    savedInstanceState.getInt(STATE_SELECTED_POSITION);
            fromSavedInstanceState = true;
        }

        // Reports the initial or restored position to the host right away. On a fresh instance the
        // list and drawer layout are still null here, so only the field and the callback are
        // touched.
        selectItem(currentSelectedPosition);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only while the drawer is open does the fragment add the global menu and show the app
        // title; while it is closed, the activity's own menu and title are left in place.
        if (drawerLayout != null && isDrawerOpen()) {

            inflater.inflate(R.menu.global, menu);
            setUpActionBar();
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes taps on the home/up button to open or close the drawer, and other
        // items fall through to the default handling. drawerToggle is set only by setUp.
        return drawerToggle.onOptionsItemSelected(item) ||
                super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // The layout's root is the ListView itself, and it is returned as the fragment's whole
        // view.
        drawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer,
                container, false);

        drawerListView.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));

        SitesHome sitesHome = ((SitesHome) getActivity());
        if (sitesHome != null) {
            NavigationDrawerAdapter navigationDrawerAdapter;
            ActionBar actionBar = sitesHome.getSupportActionBar();
            // An adapter is set only when the host and its action bar exist; otherwise the list
            // stays empty.
            if (actionBar != null) {

                ArrayList<NavigationItem> navigationItems = createNavigationItems(actionBar.getThemedContext());
                navigationDrawerAdapter = new NavigationDrawerAdapter(sitesHome.getApplicationContext(), inflater, navigationItems);
                drawerListView.setAdapter(navigationDrawerAdapter);
            }
        }

        drawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Re-checks the restored position, because the selectItem call in onCreate ran before this
        // list existed.
        drawerListView.setItemChecked(currentSelectedPosition, true);

        return drawerListView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a selection made after detach does not call back into an activity that
        // has gone.
        callbacks = null;
    }

    private void onItemClick(AdapterView parent, View view, int position, long id) {
        selectItem(position);
    }

    private void syncDrawerToggle() {
        drawerToggle.syncState();
    }

    /**
     * Order: record the position, check the row, close the drawer, then notify the host. Each step
     * is null-guarded, so this works from onCreate, before the views and setUp exist.
     */
    private void selectItem(int position) {
        currentSelectedPosition = position;
        if (drawerListView != null) {
            drawerListView.setItemChecked(position, true);
        }
        if (drawerLayout != null) {
            // fragmentContainerView is assigned in setUp together with drawerLayout, so it is set
            // whenever this branch runs.
            drawerLayout.closeDrawer(fragmentContainerView);
        }
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(position);
        }
    }

    /**
     * Called from onCreateOptionsMenu while the drawer is open; it shows the app name as a plain
     * title with standard navigation mode.
     */
    private void setUpActionBar() {
        ActionBar actionBar = getActionBar();

        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        actionBar.setTitle(R.string.app_name);
    }

    /**
     * Undoes setUpActionBar once the drawer has closed: the section's custom view is the title.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.setDisplayShowTitleEnabled(false);
    }

    /**
     * @param fragmentId id of the drawer view that holds this fragment
     * @param drawerLayout the drawer layout containing that view
     */

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {

        // If the fragment is not attached, nothing is wired and the drawer fields stay null.
        SitesHome sitesHome = ((SitesHome) getActivity());
        if (sitesHome != null) {

            fragmentContainerView = sitesHome.findViewById(fragmentId);

            this.drawerLayout = drawerLayout;

            this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
                                    (Gravity.START | Gravity.LEFT));

            LayoutInflater inflater = sitesHome.getLayoutInflater();
            // Inflated with no root, so its layout parameters come from the params passed to
            // setCustomView below.
            View customNav = inflater.inflate(R.layout.action_bar_site, null);
            Toolbar toolbar = sitesHome.findViewById(R.id.toolbar);
            ActionBar actionBar = sitesHome.getSupportActionBar();
            ActionBar.LayoutParams params =
                    new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START | Gravity.CENTER_VERTICAL);
            if (actionBar != null) {
                actionBar.setCustomView(customNav, params);
                // setDisplayOptions replaces every option flag, so only the custom view and the up
                // arrow are shown, and the title is off until setUpActionBar turns it on.
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);


                // After setCustomView the custom view's parent is the Toolbar backing the action
                // bar; zero content insets let the custom view fill the bar from its start edge.
                Toolbar parent = (Toolbar) customNav.getParent();
                parent.setContentInsetsRelative(0, 0);
            }

            // Bound to the toolbar, so tapping its navigation icon opens or closes the drawer; the
            // two strings describe those actions for accessibility.
            drawerToggle = new ActionBarDrawerToggle(
                    sitesHome,
                    this.drawerLayout,
                    toolbar,
                    R.string.navigation_drawer_open,
                    R.string.navigation_drawer_close) {
                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    // Drawer events can arrive after the fragment has been removed; then the
                    // preference and menu are left alone.
                    if (!isAdded()) return;

                    if (!userLearnedDrawer) {
                        // The user manually opened the drawer; store this flag to prevent
                        // auto-showing the nav drawer automatically in the future.
                        userLearnedDrawer = true;
                        PreferenceManager.getDefaultSharedPreferences(sitesHome)
                                .edit()
                                .putBoolean(PREF_USER_LEARNED_DRAWER, true)
                                .apply();
                    }

                    sitesHome.invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);

                    if (!isAdded()) return;

                    sitesHome.invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
                }
            };
            // syncState is posted so that it runs after the DrawerLayout has restored its state
            // and laid out, which lets the indicator match the drawer's real open or closed state.
            this.drawerLayout.post(() -> syncDrawerToggle());

            // Without this registration the toggle would get no open, close or slide events, and
            // the callbacks above would never run.
            this.drawerLayout.addDrawerListener(drawerToggle);
        }
    }

    public boolean isDrawerOpen() {
        // Returns false before setUp has supplied the drawer layout.
        return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
    }

    /**
     * Unlike selectItem, this neither closes the drawer nor notifies the host. It only moves the
     * highlight to match a selection made elsewhere.
     */
    public void setSelectedItem(int position) {
        currentSelectedPosition = position;
        if (drawerListView != null) {
            drawerListView.setItemChecked(position, true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, which also sets fromSavedInstanceState.
        outState.putInt(STATE_SELECTED_POSITION, currentSelectedPosition);
    }

    public void openDrawerIfNotLearned() {
        // Opens only on a fresh start, before the user has ever opened the drawer. It needs setUp
        // first, because drawerLayout is used without a null check.
        if (!userLearnedDrawer && !fromSavedInstanceState) {
            drawerLayout.openDrawer(fragmentContainerView);
        }
    }

    /**
     * Implemented by the host activity; position is the index into the list built by
     * createNavigationItems, where 0 is areas and 8 is installer info.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }
}
