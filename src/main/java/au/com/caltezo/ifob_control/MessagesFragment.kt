/*
 * Shows a site's messages in a list beside a web view of an installer info page, and keeps them
 * current in the background. onStart rebuilds the single-thread executor and submits a load task.
 * That task sets up the web view, clears the site's alert flags, fetches the messages and marks
 * them read, and fills the list. It then starts a ten-second refresh timer when PanelController's
 * session id is positive, or only reveals the list otherwise. Each queued task adds a byte tag to
 * taskQueue and removes it when done, and the timer submits a refresh only while the queue is
 * empty. onStop cancels the timer and shuts the executor down.
 */
package au.com.caltezo.ifob_control

import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import au.com.caltezo.ifobcontrol.R
import androidx.appcompat.app.ActionBar
import app.sitedata.Message
import app.sitedata.SyncEntry
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException

class MessagesFragment : Fragment() {
    /**
     * Cached in onCreateView, and the background tasks return early while it is null.
     */
    private var activity: Activity? = null
    /**
     * Set through setCurrentSite; while it is null, no messages load and the web view is not set
     * up.
     */
    private var site: SyncEntry? = null
    private var messagesListView: ListView? = null
    private var noMessagesLabel: TextView? = null
    private var messagesAdapter: MessagesListAdapter? = null
    private var controller: PanelController? = null
    private var refreshTimer: Timer? = null
    /**
     * Backing list shared with messagesAdapter. It is replaced only in onCreateView, together with
     * a new adapter; elsewhere it is cleared and refilled on the UI thread, so the adapter keeps
     * the same instance.
     */
    private var messages: ArrayList<Message?>? = null
    private var loadingLayout: RelativeLayout? = null
    private var swipeContainer: SwipeRefreshLayout? = null
    private var webView: WebView? = null
    private var settingsActionBarView: View? = null
    /**
     * Set once the connection-lost bar has been posted, so runUpdateTask posts it at most once per
     * created view; onCreateView resets it.
     */
    private var connectionLostShown = false
    /**
     * True after an onStart that found a positive session id; runUpdateTask shows the
     * connection-lost bar only when this is set.
     */
    private var resumedFromConnectionCheck = false
    /**
     * Tags placed in taskQueue while a load or update task is pending. The refresh timer reads
     * only the queue's size, so either tag holds off a refresh.
     */
    private val loadTaskTag: Byte = 0
    private val updateTaskTag: Byte = 1
    /**
     * A single worker runs load and update tasks one at a time in submit order; it is replaced
     * wherever it is found shut down.
     */
    var executor: ExecutorService = Executors.newSingleThreadExecutor()
    val taskQueue = LinkedBlockingQueue<Byte>()

    /**
     * Load the full list of messages for the current site
     */
    private fun loadCurrentMessages(): ArrayList<Message?> {
        // Returns an empty list when the activity or site is not yet set, so callers treat that
        // like a site with no messages.
        val dbMessages = ArrayList<Message?>()
        val activity = this.activity ?: return dbMessages
        val site = this.site ?: return dbMessages
        val siteId = site.id
        val messages = MessageRepository.listMessagesForSite(activity.applicationContext, siteId)
        for (item in messages) {
            dbMessages.add(item)
        }
        return dbMessages
    }

    /**
     * The returned task runs on the Timer's own thread, not the UI thread.
     */
    private fun createRefreshTask(): TimerTask {
        return object : TimerTask() {
            override fun run() {
                // shutdownNow in onStop drops pending tasks, and their tags would never be removed.
                // Clearing the queue here keeps the size check below from blocking refreshes
                // forever.
                if (executor.isTerminated || executor.isShutdown) {
                    executor = Executors.newSingleThreadExecutor()
                    taskQueue.clear()
                }
                // refresh messages every 10 seconds
                if (taskQueue.size == 0) {
                    // A pending load or update tag skips this tick, and the next attempt comes one
                    // period later.
                    refreshMessages()
                }
            }
        }
    }

    /**
     * Mark the unread messages of the current site as read
     */
    private fun markMessagesRead() {
        // Runs on the calling background thread and writes each unread message back one at a time.
        val activity = this.activity ?: return
        val site = this.site ?: return
        val messages =
            MessageRepository.listUnreadMessages(activity.applicationContext, site.id)
        if (!messages.isEmpty()) {
            for (message in messages) {
                message.setRead(true)
                MessageRepository.updateMessage(activity.applicationContext, message)
            }
        }
    }

    /**
     * Queue the update task unless the executor has been shut down
     */
    private fun refreshMessages() {
        // After onStop has shut the executor down, nothing is queued and no tag is added.
        if (!executor.isShutdown) {
            try {
                // The tag is added before submit, so a task that ends at once still removes it. A
                // rejected task takes its tag back, leaving no tag
                // behind to block the refresh timer.
                taskQueue.add(updateTaskTag)
                executor.submit { this.runUpdateTask() }
            } catch (ee: RejectedExecutionException) {
                // Task rejected
                taskQueue.remove(updateTaskTag)
            }
        }
    }

    /**
     * Runs on the executor thread from runLoadTask. Every branch of the flag check leaves both
     * flags false; the one case left untouched is when both are already false. Afterwards it
     * fetches, marks the messages read and refills the list.
     */
    private fun markSiteMessagesSeen() {
        val activity = this.activity ?: return
        val site = this.site ?: return
        // Clear the site's message alert indicators
        val siteRefresher = SiteRefresher()
        if (site.hasNewMessages != null && site.hasAlarmMessage != null) {
            if (!site.hasNewMessages) {
                if (site.hasAlarmMessage) {
                    site.hasNewMessages = false
                    site.hasAlarmMessage = false
                }
            } else {
                site.hasNewMessages = false
                site.hasAlarmMessage = false
            }
        } else {
            site.hasNewMessages = false
            site.hasAlarmMessage = false
        }
        // The cleared flags are stored before the fetch starts.
        SiteRepository.saveSite(activity.applicationContext, site)
        siteRefresher.fetchMessages(activity.applicationContext, site)
        markMessagesRead()
        val loadedMessages = loadCurrentMessages()
        // With no messages the list is hidden and the label is shown. The non-empty branch leaves
        // the list's visibility to showMessageList or hideLoadingView.
        if (loadedMessages.size == 0) {
            activity.runOnUiThread {
                messages?.clear()
                messagesListView?.visibility = View.GONE
                noMessagesLabel?.visibility = View.VISIBLE
                messagesAdapter?.notifyDataSetChanged()
            }
        } else {
            activity.runOnUiThread {
                noMessagesLabel?.visibility = View.GONE
                messages?.let {
                    it.clear()
                    it.addAll(loadedMessages)
                }
                messagesAdapter?.let {
                    it.resetSeparators()
                    it.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Runs on the executor for each timer tick. With a positive session id, it clears the stored
     * troubles and the site's trouble list, has the controller check panel trouble, and then stops
     * its connection. With an id of 0 or -1, it shows the connection-lost bar only if onStart saw
     * a positive id and the bar is not shown yet.
     */
    private fun runUpdateTask() {
        val activity = this.activity ?: return
        if (PanelController.getSessionId() > 0) {
            TroubleService.clearTroubles(activity.applicationContext)
            site?.let { it.troubles.clear() }
            controller?.let {
                it.checkPanelTrouble(activity.applicationContext)
                it.stopConnection()
            }
        } else if ((PanelController.getSessionId() == 0 || PanelController.getSessionId() == -1)
            && !connectionLostShown && resumedFromConnectionCheck
        ) {
            activity.runOnUiThread {
                showActionBar(
                    activity
                )
            }
            // Set on the executor thread right after posting, so later ticks skip this branch even
            // before the UI work has run.
            connectionLostShown = true
        }
        // Frees the queue so the timer's next tick can submit again.
        taskQueue.remove(updateTaskTag)
    }

    /**
     * Swaps the action bar to the settings layout inflated in onCreateView and then reveals the
     * connection-lost bar. With a session id of 0 or -1 the bar shows only the custom view; any
     * other id adds the up button. The activity is cast to SitesHome, so the fragment must be
     * hosted there.
     */
    private fun showActionBar(activity: Activity) {
        val actionBar = (activity as SitesHome).supportActionBar
        val layoutParams = ActionBar.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.START or Gravity.CENTER_VERTICAL
        )
        if (actionBar != null) {
            if (settingsActionBarView != null) {
                actionBar.setCustomView(settingsActionBarView, layoutParams)
                val actionBarOptions: Int = if (PanelController.getSessionId() == 0 || PanelController.getSessionId() == -1) {
                    ActionBar.DISPLAY_SHOW_CUSTOM
                } else {
                    ActionBar.DISPLAY_SHOW_CUSTOM or ActionBar.DISPLAY_HOME_AS_UP
                }
                actionBar.setDisplayOptions(actionBarOptions)
                // The cast throws if the custom view's parent is not a Toolbar; the zero insets
                // let the layout start at the bar's edge.
                val parent = settingsActionBarView!!.parent as Toolbar
                parent.setContentInsetsRelative(0, 0)
                val siteNameView = actionBar.customView.findViewById<View>(R.id.siteName)
                if (siteNameView != null) {
                    if (site != null && siteNameView is TextView) {
                        siteNameView.setText(site!!.siteName)
                        siteNameView.setVisibility(View.VISIBLE)
                    }
                }
                val pageNameView = actionBar.customView.findViewById<View>(R.id.pageName)
                if (pageNameView != null) {
                    if (pageNameView is TextView) {
                        pageNameView.setText(getString(R.string.title_section_site_messages))
                    }
                }
                actionBar.elevation = 0f
            }
        }
        // Runs whether or not the action bar exists, so the menu is rebuilt for the new state.
        activity.invalidateOptionsMenu()
        // Unhide Connection lost label
        val connectionLostLabel =
            activity.findViewById<View>(R.id.messagesConnectionLost) as RelativeLayout?
        connectionLostLabel?.visibility = View.VISIBLE
    }

    /**
     * Cancels every notification this app has shown each time the screen starts.
     */
    override fun onStart() {
        super.onStart()
        val activity = this.activity ?: return
        val notificationManager =
            activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancelAll()
        if (PanelController.getSessionId() > 0) {
            // Lets runUpdateTask show the connection-lost bar if the id later becomes 0 or -1.
            resumedFromConnectionCheck = true
        }
        // The spinner is shown only while the fragment is visible, and the load task hides it
        // again.
        if (isVisible) {
            loadingLayout?.visibility = View.VISIBLE
        }
        // onStop shuts the executor down, so it is rebuilt here, and the tags of dropped tasks are
        // discarded.
        if (executor.isTerminated || executor.isShutdown) {
            executor = Executors.newSingleThreadExecutor()
            taskQueue.clear()
        }
        // Each start queues one load, which starts the refresh timer if the session id is
        // positive.
        submitLoadTask()
    }


    /**
     * The timer is cancelled before the executor is shut down, because a tick that finds a
     * shut-down executor builds a new one. shutdownNow drops queued tasks and interrupts a running
     * one.
     */
    override fun onStop() {
        super.onStop()
        val timer = refreshTimer
        if (timer != null) {
            timer.cancel()
            timer.purge()
        }
        executor.shutdownNow()
        messagesListView?.visibility = View.GONE
        val activity = this.activity
        if (activity != null) {
            (activity as SitesHome).setAutoRestart(true)
        }
    }

    /**
     * The initial list and action bar use the site only if this is called before onCreateView; the
     * load task reads the field when it runs.
     */
    fun setCurrentSite(newCurrentSite: SyncEntry) {
        site = newCurrentSite
    }

    /**
     * When attached to SitesHome, selects the navigation item for the section number that
     * newInstance stores (7).
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is SitesHome) {
            val args = arguments
            if (args != null) {
                val number = args.getInt(ARG_SECTION_NUMBER)
                context.selectNavigationItem(number)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The host is cached here rather than in onAttach, so the background tasks return early
        // until the view exists.
        activity = getActivity()
        controller = PanelController.getInstance()
        val rootView =
            inflater.inflate(R.layout.fragment_site_messages_activity, container, false)
        webView = rootView.findViewById(R.id.webView)
        messagesListView = rootView.findViewById(R.id.messagesListView)
        noMessagesLabel = rootView.findViewById(R.id.noMessagesLabel)
        loadingLayout = rootView.findViewById(R.id.loadingMessagesProgressBarLayout)
        // If a site is already set, its messages load synchronously on the UI thread.
        messages = (if (site == null) ArrayList() else loadCurrentMessages())
        messagesAdapter = MessagesListAdapter(activity, messages)
        if (null != messagesListView) {
            messagesListView!!.itemsCanFocus = false
            messagesListView!!.adapter = messagesAdapter
            // Stays invisible until the load task calls showMessageList or hideLoadingView.
            messagesListView!!.visibility = View.INVISIBLE
        }
        swipeContainer = rootView.findViewById(R.id.swipeContainer)
        // A pull-down refresh runs on its own thread outside the executor, so it adds no tag and
        // does not hold off the timer.
        swipeContainer?.setOnRefreshListener {
            reloadInBackground()
        }
        swipeContainer?.setColorSchemeResources(R.color.orange1)

        // Setup ActionBar
        val activity = this.activity
        if (activity != null) {
            // A session id of -1 or 0 gets the messages-only bar layout without the up button, and
            // any other id gets the site layout with it.
            val actionBarView: View =
                if (PanelController.getSessionId() == -1 || PanelController.getSessionId() == 0) {
                    activity.layoutInflater
                        .inflate(R.layout.action_bar_site_messages, container, false)
                } else {
                    activity.layoutInflater
                        .inflate(R.layout.action_bar_site, container, false)
                }
            val actionBar = (activity as SitesHome).supportActionBar
            val layoutParams = ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START or Gravity.CENTER_VERTICAL
            )
            if (actionBar != null) {
                actionBar.setCustomView(actionBarView, layoutParams)
                val actionBarOptions: Int =
                    if (PanelController.getSessionId() == 0 || PanelController.getSessionId() == -1) {
                        ActionBar.DISPLAY_SHOW_CUSTOM
                    } else {
                        ActionBar.DISPLAY_SHOW_CUSTOM or ActionBar.DISPLAY_HOME_AS_UP
                    }
                actionBar.setDisplayOptions(actionBarOptions)
                val parent = actionBarView.parent as Toolbar
                parent.setContentInsetsRelative(0, 0)
                val siteNameView =
                    actionBar.customView.findViewById<View>(R.id.siteName)
                if (siteNameView != null) {
                    if (site != null && siteNameView is TextView) {
                        siteNameView.setText(site!!.siteName)
                        siteNameView.setVisibility(View.VISIBLE)
                    }
                }
                val pageNameView =
                    actionBar.customView.findViewById<View>(R.id.pageName)
                if (pageNameView != null) {
                    if (pageNameView is TextView) {
                        pageNameView.setText(getString(R.string.title_section_site_messages))
                    }
                }
                actionBar.elevation = 0f
                activity.invalidateOptionsMenu()
                // Kept for showActionBar, and inflated only when the action bar exists; otherwise
                // showActionBar leaves the bar unchanged.
                settingsActionBarView = inflater.inflate(R.layout.action_bar_site_settings, container, false)
            }
            // Both flags start over for each created view.
            connectionLostShown = false
            resumedFromConnectionCheck = false
        }
        return rootView
    }

    /**
     * A plain thread keeps the network fetch off the UI thread, and reloadMessagesTask stops the
     * spinner after updating the list.
     */
    private fun reloadInBackground() {
        Thread { this.reloadMessagesTask() }.start()
    }

    /**
     * Show New messages or No Messages
     */
    private fun reloadMessagesTask() {
        val activity = this.activity ?: return
        val site = this.site ?: return
        val siteRefresher = SiteRefresher()
        siteRefresher.fetchMessages(activity.applicationContext, site)
        markMessagesRead()
        val loadedMessages = loadCurrentMessages()
        if (loadedMessages.size == 0) {
            // Clearing and refilling happen in one UI-thread block, so the adapter never draws a
            // half-filled list.
            activity.runOnUiThread {
                messages?.clear()
                messagesAdapter?.resetSeparators()
                messagesListView?.visibility = View.GONE
                noMessagesLabel?.visibility = View.VISIBLE
                messagesAdapter?.notifyDataSetChanged()
                swipeContainer?.isRefreshing = false
            }
        } else {
            activity.runOnUiThread {
                noMessagesLabel?.visibility = View.GONE
                // An earlier refresh that found none hid the list.
                messagesListView?.visibility = View.VISIBLE
                messages?.clear()
                messagesAdapter?.resetSeparators()
                messages?.addAll(loadedMessages)
                messagesAdapter?.notifyDataSetChanged()
                swipeContainer?.isRefreshing = false
            }
        }
    }

    /**
     * Uses the same tag pattern as refreshMessages but with loadTaskTag; while this tag is queued,
     * the timer's empty-queue check fails.
     */
    @SuppressLint("JavascriptInterface")
    private fun submitLoadTask() {
        if (!executor.isShutdown) {
            try {
                taskQueue.add(loadTaskTag)
                executor.submit { this.runLoadTask() }
            } catch (ee: RejectedExecutionException) {
                // Task rejected
                taskQueue.remove(loadTaskTag)
            }
        }
    }

    /**
     * Runs on the executor. It picks the test or EU info URL when the site's server matches that
     * environment's code, and the default URL when the server is null or matches neither. The web
     * view setup is posted to the UI thread while the message work continues here.
     */
    private fun runLoadTask() {

        // Pick the installer info page for the site's server
        var url = ""
        val activity = this.activity ?: return
        val site = this.site ?: return
        val server = site.server
        if (server != null && server == ServerEnvironment.MYALARM_TEST.getCode()) {
            url = getString(R.string.url_myalarm_messages_installer_info_test)
        } else if (server != null && server == ServerEnvironment.MYALARM_PROD_EU.getCode()) {
            url = getString(R.string.url_myalarm_messages_installer_info_eu)
        } else {
            url = getString(R.string.url_myalarm_messages_installer_info)
        }
        // Set up the WebView on the UI thread
        activity.runOnUiThread{ setupWebView(url, activity) }
        // Mark the site's messages as seen
        markSiteMessagesSeen()
        // Update view
        if (PanelController.getSessionId() > 0) {
            // Only a positive session id starts the periodic refresh; otherwise the list is
            // revealed without a timer.
            activity.runOnUiThread{ showMessageList() }
        } else {
            activity.runOnUiThread{ hideLoadingView() }
        }
        // Remove this task's tag from the taskQueue
        taskQueue.remove(loadTaskTag)
    }

    /**
     * Setup web view
     */
    @SuppressLint("JavascriptInterface")
    private fun setupWebView(url: String, activity: Activity) {
        // Does nothing when there is no web view or no site.
        if (null != webView) {
            if (site == null) {
                return
            }
            webView!!.settings.javaScriptEnabled = true
            val htmlOutputBridge = HtmlOutputBridge(activity, this@MessagesFragment)
            // The page script reaches processHTML through the name HTMLOUT.
            webView!!.addJavascriptInterface(htmlOutputBridge, "HTMLOUT")
            webView!!.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    if (null != webView) {
                        // After each page load, the injected script wraps the document's inner
                        // HTML in a head tag and passes it to the bridge, which decides whether
                        // the web view stays visible.
                        webView!!.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');")
                    }
                }
            }
            // The site's serial number is sent as the serial query parameter, as in the base URL
            // followed by ?serial= and the number.
            webView!!.loadUrl("$url?serial=" + site!!.serialNumber)
            // Move events are consumed so dragging does not scroll the page, and other touch
            // events pass through to the web view.
            webView!!.setOnTouchListener { v, event ->
                if (event.action ==
                    MotionEvent.ACTION_MOVE
                ) {
                    return@setOnTouchListener true

                }
                return@setOnTouchListener false
            }
        }
    }

    /**
     * Runs on the UI thread and creates a new Timer on each call, stored for onStop to cancel. The
     * first tick runs at once and then every 10000 ms, for example at 0 s, 10 s and 20 s.
     */
    private fun showMessageList() {
        if (null != loadingLayout) {
            loadingLayout!!.visibility = View.GONE
        }
        if (null != messagesListView) {
            messagesListView!!.visibility = View.VISIBLE
        }
        if (null != messagesAdapter) {
            messagesAdapter!!.notifyDataSetChanged()
        }
        val timer = Timer()
        refreshTimer = timer
        timer.schedule(createRefreshTask(), 0, 10000)
    }

    /**
     * Used when the session id is not positive; it reveals the list without starting the timer.
     */
    private fun hideLoadingView() {
        if (null != loadingLayout) {
            loadingLayout!!.visibility = View.GONE
        }
        if (null != messagesListView) {
            messagesListView!!.visibility = View.VISIBLE
        }
    }

    companion object Factory {
        private const val ARG_SECTION_NUMBER = "section_number"

        /**
         * Returns a new instance of this fragment with section number 7.
         */
        fun newInstance(): MessagesFragment {
            val fragment = MessagesFragment()
            val args = Bundle()
            args.putInt(ARG_SECTION_NUMBER, 7)
            fragment.arguments = args
            return fragment
        }

        // Lets HtmlOutputBridge reach the fragment's private web view
        fun getWebView(fragment: MessagesFragment): WebView? {
            return fragment.webView
        }
    }
}
