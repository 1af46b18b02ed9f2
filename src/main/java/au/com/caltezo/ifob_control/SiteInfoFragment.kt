package au.com.caltezo.ifob_control

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.sitedata.Keypad
import app.sitedata.KeypadAdapter
import app.sitedata.SyncEntry
import app.ui.binding.SystemInformationBinding
import au.com.caltezo.ifobcontrol.R
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

/**
 * Site System Information section functionality. Displays summary information about the panel and keypads.
 */
class SiteInfoFragment : Fragment()
{
    /**
     * Inflated once in onCreate, so every onCreateView of this instance returns the same root
     * view.
     */
    private lateinit var binding: SystemInformationBinding
    private var site: SyncEntry? = null
    private var hostActivity: Activity? = null
    private var controller: PanelController? = null
    private var adapter: KeypadAdapter? = null
    private var keypads: ArrayList<Keypad>? = null
    /**
     * Created by showSiteContent after the first full load and cancelled in onStop.
     */
    private var refreshTimer: Timer? = null
    /**
     * Receiver for the connection closing broadcasts.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Registered in onStart for both "closingConnection" and
        // "closingConnectionFromFragment", so either action shows the failure dialog. onStop
        // unregisters it, so no dialog appears after the fragment stops.
        override fun onReceive(context: Context, intent: Intent) {
            showConnectionFailure()
        }
    }

    /**
     * Loads all the keypads that are in use, sorted by id.
     */
    private fun loadInUseKeypads(): ArrayList<Keypad>
    {
        // With no host activity or no site, the result is an empty list.
        val act = hostActivity
        val selectedKeypads = ArrayList<Keypad>()
        if (act != null)
        {
            // Sorted by keypad id here, so the displayed order does not depend on the store's
            // order.
            val siteKeypads = site?.let { KeypadService.getKeypadsForSite(act.applicationContext, it.id).sortedWith(compareBy { keypad -> keypad.id }) }
            if (siteKeypads != null)
            {
                for (keypad in siteKeypads)
                {
                    if (keypad.inUse) { selectedKeypads.add(keypad) }
                }
            }
        }
        return selectedKeypads
    }

    /**
     * Refreshes the status of the in-use keypads and the panel clock, then updates the keypad list.
     */
    private fun syncKeypadsAndClock(currentAdapter: KeypadAdapter)
    {
        // Runs only while a panel session is open (id > 0). Otherwise nothing is synced and the
        // list is left as it is.
        if (PanelController.getSessionId() > 0)
        {
            val sessionPanelController = PanelController.getInstance()
            controller = sessionPanelController
            val act = hostActivity
            if (act != null && sessionPanelController != null)
            {
                val currentSite = site
                if (currentSite != null)
                {
                    sessionPanelController.panel = currentSite
                    val keypads =  KeypadService.getKeypadsForSite(act.applicationContext, currentSite.id)
                    for (keypad in keypads)
                    {
                        if (keypad.inUse)
                        {
                            sessionPanelController.syncKeypadStatus(act, keypad.id.toInt())
                        }
                    }
                    // The clock is synced after every in-use keypad's status, so each refresh
                    // round finishes with it.
                    sessionPanelController.syncPanelClock(act)
                    // This method runs on the adapter's executor thread, so the adapter update is
                    // posted to the UI thread.
                    act.runOnUiThread {
                        updateKeypadList(currentAdapter, currentSite)
                    }
                }
            }
        }
    }

    private fun updateKeypadList(currentAdapter: KeypadAdapter, currentSite: SyncEntry)
    {
        // The list is rebuilt from scratch on every refresh, so keypads that are no longer in use
        // drop out.
        currentAdapter.clear()
        val keypadList = loadInUseKeypads()
        // A default Keypad() is appended after the in-use keypads, so the adapter always holds at
        // least one entry.
        keypadList.add(Keypad())
        currentAdapter.addAll(keypadList)
        currentAdapter.setSite(currentSite)
        currentAdapter.notifyDataSetChanged()
    }

    private fun connectAndLoad(currentAdapter: KeypadAdapter)
    {
        /*
         * Reloads the keypads from the panel, syncs the in-use keypads and the panel clock, then shows the site content.
         */
        if (PanelController.getSessionId() > 0)
        {
            val sessionPanelController = PanelController.getInstance()
            controller = sessionPanelController
            val act = hostActivity
            if (act != null && sessionPanelController != null)
            {
                val currentSite = site
                if (currentSite != null)
                {
                    // This runs on the executor thread, so view changes are posted to the UI
                    // thread.
                    act.runOnUiThread { showProgress() }
                    sessionPanelController.panel = currentSite
                    sessionPanelController.loadKeypads(act)
                    val keypads =  KeypadService.getKeypadsForSite(act.applicationContext, currentSite.id)
                    for (keypad in keypads)
                    {
                        if (keypad.inUse)
                        {
                            // Per keypad, the entry sync runs before the status sync.
                            sessionPanelController.syncKeypadEntry(act, keypad.id.toInt())
                            sessionPanelController.syncKeypadStatus(act, keypad.id.toInt())
                        }
                    }
                    sessionPanelController.syncPanelClock(act)
                    // showSiteContent starts the refresh timer, so periodic refreshes begin only
                    // after this first full load.
                    act.runOnUiThread { showSiteContent(act, currentAdapter, currentSite) }
                }
            }
        }
    }

    /**
     * Displays a progress indicator while the session reconnect or panel download is in progress.
     */
    private fun showProgress()
    {
        binding.loadingLayout.visibility = View.VISIBLE
    }

    /**
     * Renders the content of the fragment.
     */
    private fun showSiteContent(act: Activity, currentAdapter: KeypadAdapter, currentSite: SyncEntry)
    {
        binding.loadingLayout.visibility = View.GONE
        binding.systemInformationListView.visibility = View.VISIBLE

        // The cast throws if the activity has no view with R.id.drawer_layout.
        val drawerLayout = act.findViewById<View>(R.id.drawer_layout) as DrawerLayout
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)

        val keypadList = loadInUseKeypads()
        keypadList.add(Keypad())
        // The adapter is not cleared first. onStop clears it, so each load after a stop starts
        // from an empty list.
        currentAdapter.addAll(keypadList)
        currentAdapter.setSite(currentSite)
        currentAdapter.notifyDataSetChanged()

        // A load that ends after onStop, or whose adapter a restart has replaced, starts no timer,
        // since nothing would cancel it. The load that onStart submits starts it.
        if (currentAdapter !== adapter || !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        // First refresh after 10 s, then every 10 s (10000 ms). The task runs on the Timer's own
        // thread, and refreshKeypads hands the work to the adapter's executor.
        refreshTimer = Timer()
        refreshTimer?.schedule(object : TimerTask() {
            override fun run() { refreshKeypads() }
        }, 10000, 10000)
    }

    /**
     * Displays an alert dialog indicating a connection problem.
     */
    private fun showConnectionFailure()
    {
        val act = hostActivity
        // Does nothing when the fragment has no host activity. The dialog is built on the UI
        // thread.
        act?.runOnUiThread { showFailureDialog(act) }
    }

    /**
     * Shows the connection failed or panel unavailable dialog.
     */
    private fun showFailureDialog(act: Activity)
    {
        binding.loadingLayout.visibility = View.GONE
        // The host must be SitesHome; the cast throws otherwise.
        val builder: AlertDialog.Builder = AlertDialog.Builder(act, (act as SitesHome).getDialogTheme())

        // Not cancelable, so the OK button is the only way out, and it always leads back to the
        // sites home screen.
        builder.setTitle(getString(R.string.connection_failure))
            .setMessage(getString(R.string.panel_unavailable))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.ok)) { dialog, id ->
                returnToSitesHome(act, dialog, id) }
            .show()
    }

    /**
     * Pops the back-stack and shows the sites home screen.
     * This is the dialog positive button handler.
     * @param dialog the dialog control.
     * @param id not used.
     */
    private fun returnToSitesHome(act: Activity, dialog: DialogInterface, id: Int)
    {
        // Ensure dialog is dismissed
        dialog.dismiss()

        val home: SitesHome = (act as SitesHome)
        // Popping with a null name and POP_BACK_STACK_INCLUSIVE empties the whole back stack
        // before the home fragment replaces the container.
        home.supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)

        home.supportFragmentManager.beginTransaction()
            .replace(R.id.container, SitesHomeFragment.newInstance(), "SitesHome Fragment")
            .commit()
    }

    /**
     * Refreshes the keypads on a timed basis (refreshes keypad details as they change)
     */
    private fun refreshKeypads()
    {
        val currentAdapter = adapter

        // The executor is shut down in onStop. Skipping here keeps a late timer tick from calling
        // submit on it, which would throw RejectedExecutionException.
        if (currentAdapter != null && !currentAdapter.getExecutor().isShutdown)
        {
            currentAdapter.getExecutor().submit{ syncKeypadsAndClock(currentAdapter) }
        }
    }

    /**
     * Loads the keypads in the background, which then starts the timer that periodically refreshes the keypads display.
     */
    private fun loadKeypads()
    {
        val currentAdapter = adapter

        // Same guard as refreshKeypads; the load is skipped once the executor has been shut down.
        if (currentAdapter != null && !currentAdapter.getExecutor().isShutdown)
        {
            currentAdapter.getExecutor().submit{ connectAndLoad(currentAdapter) }
        }
    }

    override fun onStart()
    {
        super.onStart()
        // Registered on every start, since onStop unregisters it and a restart may keep the view.
        val ctx = context
        if (ctx != null)
        {
            val broadcastManager = LocalBroadcastManager.getInstance(ctx)
            broadcastManager.registerReceiver(receiver, IntentFilter("closingConnection"))
            broadcastManager.registerReceiver(receiver, IntentFilter("closingConnectionFromFragment"))
        }
        // onStop shuts the adapter's executor down, so a restart that keeps the view gets a new
        // adapter, with an executor open for the load.
        val act = hostActivity
        if (act != null && adapter?.getExecutor()?.isShutdown == true)
        {
            keypads = ArrayList()
            adapter = keypads?.let { KeypadAdapter(act, it) }
            binding.systemInformationListView.adapter = adapter
        }
        // The load only runs while the adapter's executor is open.
        loadKeypads()
    }

    override fun onStop()
    {
        super.onStop()
        // Unregistered here so that a connection-closing broadcast after stop raises no dialog.
        val ctx = context
        if (ctx != null)
        {
            val broadcastManager = LocalBroadcastManager.getInstance(ctx)
            broadcastManager.unregisterReceiver(receiver)
        }
        if (refreshTimer != null)
        {
            // Cancel stops further ticks; purge drops the cancelled tasks from the timer's queue.
            refreshTimer?.cancel()
            refreshTimer?.purge()
        }
        // Shutting the executor down makes refreshKeypads and loadKeypads skip any later
        // submissions.
        if (adapter != null) { adapter?.shutdownExecutor(); adapter?.clear() }
        binding.systemInformationListView.visibility = View.GONE
        (hostActivity as SitesHome?)?.setAutoRestart(true)
    }

    /**
     * Sets the value of the _site_ field.
     * @param newCurrentSite the selected site.
     */
    fun setCurrentSite(newCurrentSite: SyncEntry)
    {
        // Must be set before onCreateView for the site name to appear in the action bar. It must
        // also be set before onStart, because with no site nothing is loaded.
        site = newCurrentSite
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val args = arguments
        if (args != null)
        {
            // newInstance stores 8 under this key, and the host selects the navigation item at
            // that index. The cast throws if the context is not SitesHome.
            val index = args.getInt(ARG_SECTION_NUMBER)
            val home = context as SitesHome
            home.selectNavigationItem(index)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = SystemInformationBinding.inflate(layoutInflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Kept so that work on the executor and timer threads can reach the activity.
        hostActivity = activity
        val rootView = binding.root

        val act = hostActivity
        val ctx = context
        if (act != null && ctx != null)
        {
            keypads = ArrayList()
            // The adapter is created together with its executor's owner; onStop shuts that
            // executor down.
            adapter = keypads?.let { KeypadAdapter(act, it) }
            binding.systemInformationListView.adapter = adapter
            // INVISIBLE until showSiteContent finishes the first load and makes it VISIBLE.
            binding.systemInformationListView.visibility = View.INVISIBLE

            val actionBarLayout = act.layoutInflater.inflate(R.layout.action_bar_site, container, false)
            val actionBar: ActionBar? = (act as SitesHome).supportActionBar
            val lParams = ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.START or Gravity.CENTER
            )
            if (actionBar != null)
            {
                actionBar.setCustomView(actionBarLayout, lParams)
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM or ActionBar.DISPLAY_HOME_AS_UP)
                // The cast assumes setCustomView placed the layout directly in a Toolbar; it
                // throws otherwise. Zero insets let the custom layout span the full width.
                val parent : Toolbar = actionBarLayout.parent as Toolbar
                parent.setContentInsetsRelative(0,0)
                val siteNameText: View? = actionBar.customView.findViewById(R.id.siteName)
                if (siteNameText != null && siteNameText is TextView )
                {
                    val currentSite = site
                    if (currentSite != null)
                    {
                        siteNameText.text = currentSite.siteName
                        siteNameText.visibility = TextView.VISIBLE
                    }
                }
                val pageNameText: View? = actionBar.customView.findViewById(R.id.pageName)
                if (pageNameText != null && pageNameText is TextView )
                {
                    pageNameText.text = getString(R.string.title_section_site_system_info)
                    // Page title fixed at 18 sp.
                    pageNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18F)
                }
                actionBar.elevation = 0F
                // Rebuilds the options menu for this section.
                act.invalidateOptionsMenu()
            }
        }
        return rootView
    }

    companion object {
        private const val ARG_SECTION_NUMBER = "section_number"
        @JvmStatic
        fun newInstance(): SiteInfoFragment
        {
            val fragment = SiteInfoFragment()
            val args = Bundle()
            // Section number read back in onAttach to select the navigation item.
            args.putInt(ARG_SECTION_NUMBER, 8)
            fragment.arguments = args
            return fragment
        }
    }
}
