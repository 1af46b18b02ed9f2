package au.com.caltezo.ifob_control

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricPrompt
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.CycleInterpolator
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.sitedata.Shortcut
import app.sitedata.SyncEntry
import app.ui.binding.SiteShortcutsBinding
import au.com.caltezo.ifobcontrol.R
import java.util.Date
import java.util.concurrent.Executors

class SiteShortcutsFragment: Fragment() {
    private var site: SyncEntry? = null
    private var activity: Activity? = null
    private var controller: PanelController? = null
    private var cancellationSignal: CancellationSignal? = null
    /**
     * Single thread, so panel tasks run one at a time in submit order. A preload therefore always
     * finishes before the command task queued right after it.
     */
    private var executor = Executors.newSingleThreadExecutor()
    private var pinDialog: AlertDialog? = null
    /**
     * Wrong entries in the current PIN dialog; the persistent total is site.userFailedPinAttempts.
     */
    private var pinAttempts = 0

    /**
     * Both closingConnection and closingConnectionFromFragment end in the panel-unavailable
     * dialog.
     */
    private val closingReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            this@SiteShortcutsFragment.showPanelUnavailable()
        }
    }

    private lateinit var binding: SiteShortcutsBinding

    fun setCurrentSite(newCurrentSite: SyncEntry) {
        this@SiteShortcutsFragment.site = newCurrentSite
    }

    override fun onDestroyView() {
        super.onDestroyView()

        context?.let {
            val manager = LocalBroadcastManager.getInstance(it)
            // One unregister removes both filters registered for closingReceiver in onCreateView.
            manager.unregisterReceiver(this.closingReceiver)
        }

        // shutdownNow interrupts a running panel task and drops queued ones. Later submits are
        // skipped by their isShutdown checks.
        executor.shutdownNow()

        // The PIN dialog is dismissed with the view so its window does not outlive the fragment.
        // The keyboard shown for it is toggled away.
        pinDialog?.let {
            it.dismiss()
            context?.let { context ->
                (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.apply {
                    // Toggle the soft keyboard
                    this.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
                }
            }
        }
        pinDialog = null
    }

    // Requests focus and shows the keyboard once the window has focus
    fun View.requestFocusAndShowKeyboard() {
        // call request focus from the view
        requestFocus()
        // check view focus and show keyboard appropriate
        if (hasWindowFocus()) {
            // showSoftInput works only once the window has focus. Otherwise FocusKeyboardListener
            // waits for focus and then removes itself.
            showKeyboardIfFocused(this)
        } else {
            viewTreeObserver.addOnWindowFocusChangeListener(FocusKeyboardListener(this))
        }
    }

    companion object Factory {
        /**
         * Returns a new instance of this fragment for section 9.
         */
        fun newInstance(): SiteShortcutsFragment {
            val fragment = SiteShortcutsFragment()
            val args = Bundle()
            args.putInt("section_number", 9)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding is inflated once per fragment in onCreate, so onCreateView returns the same
        // root each time it runs.
        binding = SiteShortcutsBinding.inflate(layoutInflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        activity = getActivity()
        // onDestroyView shut the executor down; a view created again gets a new one.
        if (executor.isShutdown) executor = Executors.newSingleThreadExecutor()

        // Cache binding.root upfront
        val root = binding.root

        // Inflate and set the layout for the toolbar of the activity
        val actionBarLayout = inflater.inflate(R.layout.action_bar_site_messages, container, false)

        // Bail if no activity, no context or current site
        val act = activity ?: return root
        val ctx = context ?: return root
        // setCurrentSite must be called before the view is created. Without a site the root is
        // returned with no action bar, receivers or connection check.
        val site = site ?: return root

        // Reference to custom action bar
        val actionBar = (act as SitesHome).supportActionBar

        // Show the custom action bar with the site and page names
        actionBar?.run {
            setCustomView(actionBarLayout, ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.START or Gravity.CENTER_VERTICAL))
            setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)

            (actionBarLayout.parent as Toolbar).setContentInsetsRelative(0,0)

            // customView is the layout set just above; siteName and pageName are filled in here.
            customView?.run {
                (findViewById<View>(R.id.siteName) as? TextView)?.apply {
                    text = site.siteName
                    visibility = View.VISIBLE
                }
                (findViewById<View>(R.id.pageName) as? TextView)?.apply {
                    text = getString(R.string.title_section_site_shortcuts)
                }
            }
        }

        act.invalidateOptionsMenu()

        // Broadcast manager
        val manager = LocalBroadcastManager.getInstance(ctx)

        // Add Broadcast receivers
        manager.registerReceiver(closingReceiver, IntentFilter("closingConnection"))

        // Close connection to panel
        manager.registerReceiver(closingReceiver, IntentFilter("closingConnectionFromFragment"))

        // hide shortcut views while things are loading and while not in use
        hideShortcutViews()

        // check site & instantiate controller
        startConnectionCheck()

        // return the view created
        return root
    }

    /**
     * connect to site provided
     */
    private fun startConnectionCheck() {
        // submit after shutdownNow would throw RejectedExecutionException, so each submit is
        // guarded by isShutdown.
        if (executor.isShutdown) return
        executor.submit {
            // Runs on the executor thread; every view change below goes through runOnUiThread.
            controller = PanelController.getInstance()

            // Bail if activity, controller or site are null
            val act = activity ?: return@submit

            controller ?: return@submit
            val site = site ?: return@submit
            act.runOnUiThread {
                binding.loadingLayout.visibility = View.VISIBLE
                binding.siteShortcutsHolder.visibility = View.INVISIBLE
                binding.noConnectionDescription.visibility = View.INVISIBLE
            }

            // Set the panel in the controller
            controller?.panel = site
            // Close any open connections
            controller?.closeConnection()

            // If neither host is reachable, let the user know.
            if (controller?.isHostUnreachable(
                    act.applicationContext, "https://www.alarmvendor.example/") == true &&
                controller?.isHostUnreachable(
                    act.applicationContext, "https://www.google.com/") == true) {

                // Reached only when both hosts are unreachable; one reachable host is enough to
                // carry on.
                act.runOnUiThread {
                    binding.loadingLayout.visibility = View.INVISIBLE
                    AlertDialog.Builder(act, (act as SitesHome).getDialogTheme())
                        .setTitle(getString(R.string.no_network_title))
                        .setMessage(getString(R.string.no_network_message))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.ok)) { _, _ ->
                            // Tell the tab to select the first item
                            LocalBroadcastManager.getInstance(act.applicationContext)
                                .sendBroadcast(Intent("failedAuthForQuickShortcuts"))
                        }
                        .show()
                }
                return@submit
            }

            if (controller?.connectToBestSite(act.applicationContext) == true) {

                // openRemoteSession counts as success only when it returns 1. Any other value,
                // including null from a null controller, shows the panel-unavailable dialog.
                if (controller?.openRemoteSession(act.applicationContext) != 1) {
                    // There was no response from the panel.
                    showPanelUnavailable()
                    return@submit
                } else {
                    // Check whether the panel changed, then close the connection.
                    val panelStatus = controller?.checkSiteChangedQuiet(act.applicationContext)
                    // The status is read before disconnecting. The connection is closed here
                    // whatever the status, and shortcut commands reconnect later through
                    // preloadControllerAsync.
                    controller?.disconnect(act.applicationContext)

                    // Any status other than UNAVAILABLE or CHANGED falls through to the
                    // reachability check.
                    when (panelStatus) {
                        PanelStatus.UNAVAILABLE -> {
                            // There was no response from the panel.
                            showPanelUnavailable()
                            return@submit
                        }
                        PanelStatus.CHANGED -> {
                            act.runOnUiThread {
                                binding.loadingLayout.visibility = View.INVISIBLE

                                AlertDialog.Builder(act, (act as SitesHome).getDialogTheme())
                                    .setTitle(getString(R.string.attention))
                                    .setMessage(getString(R.string.site_shortcuts_panel_programming_changed_alert))
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.connect_now)) { _, _ ->
                                        LocalBroadcastManager
                                            .getInstance(act.applicationContext)
                                            .sendBroadcast(Intent("connectToSiteFromSiteShortcuts"))
                                    }.setNegativeButton(getString(R.string.cancel)) { _, _ ->
                                        // Return back to home
                                        (act as SitesHome).supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                                        (act as SitesHome).supportFragmentManager
                                            .beginTransaction()
                                            .replace(R.id.container, SitesHomeFragment.newInstance(), "SitesHome Fragment")
                                            .commit()
                                    }.show()
                            }
                            return@submit
                        }
                        else -> {
                        }
                    }

                    // Without remote access the panel must be reachable from the device.
                    if(site.remoteAccess || controller?.pingPanel() == true) {
                        // Proceeding because the panel can be reached.
                    } else {
                        // Without remote access the panel must answer pingPanel from this device.
                        // Otherwise the user is told, and the tab is sent
                        // failedAuthForQuickShortcuts.
                        act.runOnUiThread {
                            binding.loadingLayout.visibility = View.INVISIBLE
                            AlertDialog.Builder(act, (act as SitesHome).getDialogTheme())
                                .setTitle(getString(R.string.attention))
                                .setMessage(getString(R.string.outside_local_wifi_message))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.ok)) { _, _ ->
                                    // Tell the site messages tab to select the first item
                                    LocalBroadcastManager.getInstance(act.applicationContext)
                                        .sendBroadcast(Intent("failedAuthForQuickShortcuts"))
                                }
                                .show()
                        }
                        return@submit
                    }

                    // Check for existence of shortcut type & remove shortcuts that were previously available.
                    if (!site.doorsEnabled) {
                        // Shortcuts of a disabled type are deleted for this site id before any are
                        // shown, so refreshShortcutButtons never binds them.
                        ShortcutHelper.removeDoorShortcuts(act.applicationContext, site.id)
                    }
                    if (!site.outputsEnabled) {
                        ShortcutHelper.removeOutputShortcuts(act.applicationContext, site.id)
                    }

                    // Every branch shows the holder with the shortcuts hidden. alwaysRequirePIN
                    // decides whether authentication comes before refreshShortcutButtons. When a
                    // type is missing, the remaining shortcuts are renumbered first.
                    if (site.doorsEnabled && site.outputsEnabled) {
                        if (site.alwaysRequirePIN) {
                            act.runOnUiThread {
                                binding.loadingLayout.visibility = View.INVISIBLE
                                binding.siteShortcutsHolder.visibility = View.VISIBLE
                                binding.noConnectionDescription.visibility = View.VISIBLE
                                hideShortcutViews()
                                authenticateWithFingerprint()
                            }
                        } else {
                            act.runOnUiThread {
                                binding.loadingLayout.visibility = View.INVISIBLE
                                binding.siteShortcutsHolder.visibility = View.VISIBLE
                                binding.noConnectionDescription.visibility = View.VISIBLE
                                hideShortcutViews()
                                refreshShortcutButtons()
                            }
                        }
                    } else {
                        // Not every shortcut type is available; renumber the remaining shortcuts.
                        ShortcutHelper.renumberShortcuts(act.applicationContext, site.id)
                        if (!site.alwaysRequirePIN) {
                            act.runOnUiThread {
                                binding.loadingLayout.visibility = View.INVISIBLE
                                binding.siteShortcutsHolder.visibility = View.VISIBLE
                                binding.noConnectionDescription.visibility = View.VISIBLE
                                hideShortcutViews()
                                refreshShortcutButtons()
                            }
                        } else {
                            // This site requires authentication, process that first.
                            act.runOnUiThread {
                                binding.loadingLayout.visibility = View.INVISIBLE
                                binding.siteShortcutsHolder.visibility = View.VISIBLE
                                binding.noConnectionDescription.visibility = View.VISIBLE
                                hideShortcutViews()
                                authenticateWithFingerprint()
                            }
                        }
                    }
                }
            } else {
                // The site could not be reached through the server.
                showPanelUnavailable()
            }
        }
    }

    /**
     * Show the site's shortcut buttons
     */
    private fun refreshShortcutButtons() {
        // Hold a ref for total number of buttons displayed
        var shortcutButtonsDisplayed = 0

        // Touches views, so it must run on the main thread. Only shortcuts whose index maps to a
        // view are counted. When none do, a dialog says so, and OK sends
        // failedAuthForQuickShortcuts.
        val ctx = context ?: return

        // Site
        val site = site ?: return

        // Shortcuts
        val shortcuts = ShortcutHelper.getSiteShortcuts(ctx, site.id)

        // Process shortcuts
        for (nextShortcut in shortcuts) {
            // Fetch the next button
            val nextButton = getShortcutButton(nextShortcut.index)
            // Fetch the next layout
            val nextLayout = getShortcutLayout(nextShortcut.index)

            // Skip if button or layout null
            if (nextButton == null || nextLayout == null) continue

            // Bind the next shortcut button
            bindShortcutButton(nextShortcut, nextButton, nextLayout)

            // Increment
            shortcutButtonsDisplayed += 1
        }

        // Bail if button displayed > 0 
        if (shortcutButtonsDisplayed > 0) return

        // Bail if no activity
        val act = activity ?: return

        // Let user know shortcuts n/a
        AlertDialog.Builder(act, (act as SitesHome).getDialogTheme())
            .setTitle(getString(R.string.attention))
            .setMessage(getString(R.string.no_shortcuts_available))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.ok)) { _, _ ->
                // Tell the site messages tab to select the first item
                activity?.let {
                    LocalBroadcastManager.getInstance(it.applicationContext)
                        .sendBroadcast(Intent("failedAuthForQuickShortcuts"))
                }
            }
            .show()
    }

    /**
     * Display a dialog alerting the user the panel is unavailable.
     */
    private fun showPanelUnavailable() {
        // Called from the executor and from closingReceiver, so the view and dialog work is posted
        // to the UI thread. OK clears the whole back stack and replaces the container with
        // SitesHomeFragment.
        val act = activity ?: return
        act.runOnUiThread {
            binding.loadingLayout.visibility = View.GONE
            AlertDialog.Builder(act, (act as SitesHome).getDialogTheme())
                .setTitle(getString(R.string.connection_failure))
                .setMessage(getString(R.string.panel_unavailable))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                    dialog.dismiss()
                    (act as SitesHome).supportFragmentManager.popBackStack(
                        null,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE
                    )
                    (act as SitesHome).supportFragmentManager
                        .beginTransaction()
                        .replace(
                            R.id.container,
                            SitesHomeFragment.newInstance(),
                            "SitesHome Fragment"
                        )
                        .commit()
                }.show()
        }
    }

    /**
     * Scan / authenticate using fingerprint
     */
    private fun authenticateWithFingerprint() {

        // Every path that does not reach one of the two returns below ends in requestPin. That
        // covers fingerprint off for the site, API below 23, a missing USE_BIOMETRIC permission,
        // or no hardware or enrolled fingerprint.
        val ctx = context

        val site = site

        // Only when the site allows fingerprint authentication
        if (ctx != null && site != null && site.fingerprintAuthentication) {

            // Fingerprint APIs require API 23
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // BiometricPrompt requires API 28
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                    // Biometric permission required on 28 +
                    if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.USE_BIOMETRIC) ==
                        PackageManager.PERMISSION_GRANTED) {

                        // The field is set here and cleared by the cancel paths and the error
                        // callback. The local copy taken below gives authenticate a non-null
                        // signal even if a callback clears the field.
                        cancellationSignal = CancellationSignal()

                        val builder = BiometricPrompt.Builder(ctx)
                            .setTitle(String.format("%s %s",
                                getString(R.string.finger_print_authentication),
                                site.siteName
                            ))
                            .setNegativeButton(getString(R.string.cancel), ctx.mainExecutor) { _, _ ->
                                cancellationSignal?.cancel()
                                cancellationSignal = null

                                requestPin()
                            }

                        // On API >= 29, set confirmation required based on the site's confirm setting.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // setConfirmationRequired exists only from API 29.
                            builder.setConfirmationRequired(site.confirmStateChange)
                        }

                        // Ensure cancellationSignal is not null before proceeding
                        val cancellationSignal = cancellationSignal
                        if (cancellationSignal != null) {
                            // build / authenticate
                            val biometricPrompt = builder.build()
                            biometricPrompt.authenticate(cancellationSignal,
                                ctx.mainExecutor, BiometricAuthCallback(cancellationSignal))
                            // Returning here keeps the PIN fallback at the end from also opening.
                            return
                        }
                    }
                } else {

                    // For older devices / APIs
                    val act = activity
                    if (act != null) {

                        // Get system service
                        val fingerprintManager = ctx.getSystemService(Context.FINGERPRINT_SERVICE) as? FingerprintManager
                        val enabled = site.fingerprintAuthentication

                        if (fingerprintManager != null && enabled != null &&
                            fingerprintManager.isHardwareDetected && fingerprintManager.hasEnrolledFingerprints() && enabled) {
                            cancellationSignal = CancellationSignal()

                            // Set-up dialog view & alert
                            with(layoutInflater
                                .inflate(R.layout.fingerprint_authentication_alert, null)) {

                                // Use PIN and Cancel both cancel the sensor and clear the field;
                                // only Use PIN goes on to requestPin.
                                val dialogBuilder = AlertDialog.Builder(ctx, (act as SitesHome).getDialogTheme())
                                    .setView(this)
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.use_pin)) { dialog, _ ->
                                        dialog.cancel()

                                        cancellationSignal?.cancel()
                                        cancellationSignal = null

                                        requestPin()
                                    }
                                    .setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
                                        dialog.cancel()
                                        cancellationSignal?.cancel()
                                        cancellationSignal = null
                                    }

                                // Append the site description
                                (this.findViewById<View>(R.id.fingerprintText) as? TextView)?.apply {
                                    append(" ${site.siteName}")
                                }

                                val fingerprintDialog = dialogBuilder.create()
                                // The dialog cannot be closed by outside taps or back, so the
                                // sensor is stopped only through its buttons.
                                fingerprintDialog.setCanceledOnTouchOutside(false)
                                fingerprintDialog.show()

                                // Ensure cancellationSignal is not null before proceeding
                                val cancellationSignal = cancellationSignal
                                if (cancellationSignal != null) {
                                    // No crypto object, flags 0 and a null handler. Results arrive
                                    // in FingerprintAuthCallback, which updates this dialog's
                                    // icons.
                                    fingerprintManager.authenticate(
                                        null,
                                        cancellationSignal,
                                        0,
                                        FingerprintAuthCallback(fingerprintDialog, site),
                                        null
                                    )
                                    return
                                }
                            }
                        }
                    }
                }
            }
        }

        // Fall back to PIN entry.
        requestPin()
    }

    /**
     * Request PIN from the user
     */
    private fun requestPin() {
        // Needs context, activity and site; without any of them no dialog is shown.
        val ctx = context ?: return

        val act = activity ?: return

        val site = site ?: return

        val lockedUntil = site.userLockedOutTil

        // Date we can try again?
        val dateToCompare = lockedUntil?.toLong()?.let {
            Date(it)
        } ?: Date()

        // lockedUntil holds the lock-out end time in epoch milliseconds as a decimal string. When it
        // is null, dateToCompare is built just before the Date() on this line, so the check passes
        // and the PIN dialog opens. While the stored time is still ahead, showSiteDisabled runs
        // instead.
        if (dateToCompare <= Date()) {

            val input = EditText(ctx).apply {
                setTextColor(ContextCompat.getColor(ctx, R.color.white))
                setHighlightColor(ContextCompat.getColor(ctx, R.color.white))
                // Digits only, with the entry masked.
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            }

            val dialogBuilder = AlertDialog.Builder(ctx, (act as SitesHome).getDialogTheme())
                .setTitle(getString(R.string.pin_required_title))
                .setMessage(getString(R.string.pin_required_message))
                .setView(input)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), null)
                .setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
                    run {
                        dialog.cancel()
                        // Clearing pinDialog stops onDestroyView from dismissing it again. Cancel
                        // also sends failedAuthForQuickShortcuts and toggles away the keyboard.
                        pinDialog = null
                        // Tell the site messages tab to select the first item
                        LocalBroadcastManager.getInstance(act.applicationContext)
                            .sendBroadcast(Intent("failedAuthForQuickShortcuts"))
                        // Toggle the soft keyboard
                        val imm =
                            ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                        imm?.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
                    }
                }

            // Show the soft input when the field gains focus
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // showSoftInputOnFocus needs API 21.
                input.showSoftInputOnFocus = true
            }

            // Created but not shown yet, so the Done listener and the show listener below can be
            // attached first.
            pinDialog = dialogBuilder.create()

                // Handle return key event specifically
                input.setOnEditorActionListener { _, actionId, _ ->
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // Simulate clicking the "OK" button when Done is pressed.
                        pinDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.performClick()
                        // Returning true consumes the Done action. The click goes through the
                        // positive listener set in the show listener.
                        true
                    } else {
                        false
                    }
                }

            pinDialog?.apply {
                // Override the positive button so a wrong PIN keeps the dialog open.
                setOnShowListener { _ ->

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        // addOnWindowFocusChangeListener, used by requestFocusAndShowKeyboard,
                        // needs API 18.
                        input.requestFocusAndShowKeyboard()
                    }

                    // The builder was given a null positive listener, and the real one is set
                    // here, after show, so a wrong PIN does not dismiss the dialog. getButton
                    // returns the button only once the dialog is shown.
                    val positiveButton = getButton(AlertDialog.BUTTON_POSITIVE)
                    positiveButton.setOnClickListener {
                        val inputStr = input.text.toString()
                        // The entered digits are compared as a string with site.pin. A match
                        // clears both counters and the lock-out time before the shortcuts are
                        // shown.
                        val isCorrect = inputStr == site.pin
                        if (isCorrect) {
                            // Reset the PIN attempts, and dismiss the dialog.
                            pinDialog?.dismiss()
                            pinDialog = null
                            pinAttempts = 0

                            // Reset lock out counters & save the site data with the reset values.
                            site.userFailedPinAttempts = 0
                            // A null userLockedOutTil removes any lock-out time, so the next requestPin
                            // opens the dialog right away.
                            site.userLockedOutTil = null
                            SiteRepository.saveSite(ctx, site)

                            // Toggle the soft keyboard
                            (ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.apply {
                                toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
                            }


                            // Display the shortcuts.
                            refreshShortcutButtons()
                        } else {
                            // Wrong PIN - shake the dialog
                            pinAttempts++
                            site.userFailedPinAttempts = site.userFailedPinAttempts + 1
                            // The count is saved on every wrong entry, so it survives the dialog
                            // and the app closing.
                            SiteRepository.saveSite(ctx, site)
                            val animator =
                                pinDialog?.window?.decorView?.animate()?.translationX(16f)
                            // translationX 16 with a 7-cycle CycleInterpolator moves the window
                            // back and forth seven times around its place and ends where it
                            // started.
                            animator?.interpolator = CycleInterpolator(7f)

                            // Wrong PIN entered too many times
                            if(site.userFailedPinAttempts % 5 == 0) {
                                // pinAttempts counts wrong entries in this dialog only and is
                                // cleared here. userFailedPinAttempts is saved with the site and keeps
                                // growing across dialogs. The dialog closes, and the lock-out
                                // below is set, each time the stored total reaches a multiple of
                                // 5, so a cancelled dialog does not restart the count. For
                                // example, a site starting at 3 locks after 2 more wrong entries.
                                pinDialog?.dismiss()
                                pinDialog = null
                                pinAttempts = 0

                                // Lock-out every 5 attempts
                                // Lock-out ends at now plus 20 seconds for every 5 stored
                                // failures, in milliseconds, using integer division. With
                                // userFailedPinAttempts 10 the delay is 10 / 5 * 20 * 1000 = 40000,
                                // so PIN entry opens again 40 seconds later. requestPin reads
                                // this value back from userLockedOutTil.
                                site.userLockedOutTil =
                                    (Date().time + site.userFailedPinAttempts / 5 * 20 * 1000).toString()
                                SiteRepository.saveSite(ctx, site)
                                // Toggle the soft keyboard
                                (ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.apply {
                                    toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
                                }
                                // Tell the site messages tab to select the first item
                                activity?.let {
                                    LocalBroadcastManager.getInstance(it.applicationContext)
                                        .sendBroadcast(Intent("failedAuthForQuickShortcuts"))
                                }
                            }
                        }
                    }
                }
                show()
            }
        } else {
            // Call show site disabled
            showSiteDisabled()
        }

    }

    /**
     * Displays a dialog for when site is disabled due to lockout
     */
    private fun showSiteDisabled() {
        // Bail if no activity
        val act = activity ?: return
        // Posted to the UI thread like showPanelUnavailable, and OK returns to SitesHomeFragment
        // the same way.
        act.runOnUiThread {
            binding.loadingLayout.visibility = View.GONE
            AlertDialog.Builder(act, (act as SitesHome).getDialogTheme())
                .setTitle(getString(R.string.attention))
                .setMessage(getString(R.string.site_disabled))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                    run {
                        dialog.dismiss()
                        (act as SitesHome).supportFragmentManager.popBackStack(
                            null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                        (act as SitesHome).supportFragmentManager
                            .beginTransaction()
                            .replace(R.id.container,
                                SitesHomeFragment.newInstance(), "SitesHome Fragment")
                            .commit()
                    }
                }.show()
        }
    }

    /**
     * Show keyboard if focused
     */
    private fun showKeyboardIfFocused(view: View) {
        if (view.isFocused) {
            // Posting lets the focus change settle before the keyboard is requested.
            view.post {
                (view.context
                    .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }

    private fun getShortcutButton(index: Int) : Button? {
        // Shortcut indices run from 1 to 8. Any other index yields null, and
        // refreshShortcutButtons skips that shortcut.
        return when(index) {
            1 -> binding.shortcut1Button
            2 -> binding.shortcut2Button
            3 -> binding.shortcut3Button
            4 -> binding.shortcut4Button
            5 -> binding.shortcut5Button
            6 -> binding.shortcut6Button
            7 -> binding.shortcut7Button
            8 -> binding.shortcut8Button
            else -> null
        }
    }

    private fun getShortcutLayout(index: Int) : RelativeLayout? {
        return when(index) {
            1 -> binding.shortcut1Holder
            2 -> binding.shortcut2Holder
            3 -> binding.shortcut3Holder
            4 -> binding.shortcut4Holder
            5 -> binding.shortcut5Holder
            6 -> binding.shortcut6Holder
            7 -> binding.shortcut7Holder
            8 -> binding.shortcut8Holder
            else -> null
        }
    }

    private fun getShortcutProgress(index: Int) : ProgressBar? {
        return when(index) {
            1 -> binding.shortcut1Progress
            2 -> binding.shortcut2Progress
            3 -> binding.shortcut3Progress
            4 -> binding.shortcut4Progress
            5 -> binding.shortcut5Progress
            6 -> binding.shortcut6Progress
            7 -> binding.shortcut7Progress
            8 -> binding.shortcut8Progress
            else -> null
        }
    }

    private fun hideShortcutViews() {
        // Matches the eight mappings above. Indices 1 and 2 are INVISIBLE so their space is kept;
        // the rest are GONE.
        val numberOfShortcutViews = 8 // Total number of shortcut views

        for (index in 1..numberOfShortcutViews) {
            // The first two holders keep their space, the others collapse
            getShortcutLayout(index)?.visibility = if (index <= 2) View.INVISIBLE else View.GONE
        }
    }

    /**
     * If a shortcut has more than one of area, door and output set, each later block replaces the
     * label and click listener. Output therefore takes precedence over door, and door over area.
     * Button and holder are made visible before the activity check, so a button can show without a
     * listener.
     */
    private fun bindShortcutButton(
        shortcut: Shortcut,
        shortcutButton: Button,
        shortcutLayout: RelativeLayout,
    ) {
        // Unselect shortcut
        shortcutButton.isSelected = false

        // Show the button
        shortcutButton.visibility = View.VISIBLE

        // Show the layout
        shortcutLayout.visibility = View.VISIBLE

        // Bail if no activity
        val act = activity ?: return

        // Process shortcuts for area(s)
        if (shortcut.area != null) {

            shortcutButton.text = shortcut.name

            // With confirmStateChange set, the command runs only after the user answers yes. The
            // site is read when clicked, not when bound.
            shortcutButton.setOnClickListener {
                site?.let { site ->
                    // Let user confirm actions
                    if (site.confirmStateChange) {
                        AlertDialog.Builder(act, (act as SitesHome).getDialogTheme())
                            .setTitle(getString(R.string.confirm_state_change_title))
                            .setMessage(getString(R.string.confirm_state_change_area_message))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.yes)) { _, _ ->
                                runAreaShortcut(shortcut)
                            }
                            .setNegativeButton(getString(R.string.no)) { dialog, _ -> dialog.cancel() }
                            .show()
                    } else {
                        runAreaShortcut(shortcut)
                    }
                }
            }
        }

        // Process shortcuts for door(s)
        if (shortcut.door != null) {

            shortcutButton.text = shortcut.name

            shortcutButton.setOnClickListener {
                site?.let { site ->
                    // Let user confirm actions
                    if (site.confirmStateChange) {
                        AlertDialog.Builder(act, (act as SitesHome).getDialogTheme())
                            .setTitle(getString(R.string.confirm_state_change_title))
                            .setMessage(getString(R.string.confirm_state_change_door_message))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.yes)) { _, _ ->
                                runDoorShortcut(shortcut)
                            }
                            .setNegativeButton(getString(R.string.no)) { dialog, _ -> dialog.cancel() }
                            .show()
                    } else {
                        runDoorShortcut(shortcut)
                    }
                }
            }
        }

        // Process shortcuts for output(s)
        if (shortcut.output != null) {
            shortcutButton.text = shortcut.name

            shortcutButton.setOnClickListener {
                site?.let { site ->
                    // Let user confirm actions
                    if (site.confirmStateChange) {
                        AlertDialog.Builder(act, (act as SitesHome).getDialogTheme())
                            .setTitle(getString(R.string.confirm_state_change_title))
                            .setMessage(getString(R.string.confirm_state_change_output_message))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.yes)) { _, _ ->
                                runOutputShortcut(shortcut)
                            }
                            .setNegativeButton(getString(R.string.no)) { dialog, _ -> dialog.cancel() }
                            .show()
                    } else {
                        runOutputShortcut(shortcut)
                    }
                }
            }
        }
    }

    private fun runAreaShortcut(shortcut: Shortcut) {
        if (executor.isShutdown) return
        val shortcutButton = getShortcutButton(shortcut.index) ?: return
        val shortcutProgress = getShortcutProgress(shortcut.index) ?: return

        // Turn shortcut on
        shortcutButton.isSelected = true
        shortcutProgress.visibility = View.VISIBLE

        // Prepare the panel connection
        preloadControllerAsync()

        // This task runs only after the preloadControllerAsync task queued just above has
        // finished, so the session id checked below reflects that connection attempt.
        executor.submit {
            controller = PanelController.getInstance()
            var submittedTask = false
            // A session id of zero or less means no connection was set up. The task then only
            // resets the button below and sends no command.
            if ( PanelController.getSessionId() > 0 ) {
                if(controller != null && activity != null && shortcut.area != null) {
                    val act = activity ?: return@submit
                    val controller = controller ?: return@submit
                    val area = shortcut.area ?: return@submit

                    // Run the shortcut
                    var result = false

                    // An action value matching none of these cases leaves result false, so the
                    // failure dialog is shown.
                    when(shortcut.areaOperation) {
                        ShortcutAction.ARM_ALL.value -> {
                            // Arm All Areas
                            result = controller.armAllAreas(act.applicationContext)
                        }
                        // The controller takes area numbers one higher than area.number;
                        // area.number 0 is sent as 1. The same offset is used for every per-area
                        // action.
                        ShortcutAction.ARM.value -> {
                            // Arm Area
                            result = controller.armArea(act.applicationContext, area.areaID + 1)
                        }
                        ShortcutAction.ARM_PART_1.value -> {
                            // Arm Area (Part 1 Only)
                            result = controller.armAreaPart1(act.applicationContext, area.areaID + 1)
                        }
                        ShortcutAction.ARM_PART_2.value -> {
                            // Arm Area (Part 2)
                            result = controller.armAreaPart2(act.applicationContext, area.areaID + 1)
                        }
                        ShortcutAction.DISARM.value -> {
                            // Disarm Area
                            result = controller.disarmArea(act.applicationContext, area.areaID + 1)
                        }
                        ShortcutAction.DISARM_ALL.value -> {
                            // Disarm All Areas
                            result = controller.disarmAllAreas(act.applicationContext)
                        }
                    }
                    
                    // Disconnects after every command whatever the result, so the next shortcut
                    // reconnects through preloadControllerAsync.
                    controller.disconnect(act.applicationContext)

                    // Run on ui thread next
                    act.runOnUiThread {
                        // Check for success of each action
                        shortcutButton.isSelected = result
                        shortcutProgress.visibility = View.GONE

                        // Let's see if the actions failed
                        if(!result) {
                            // Let user know the shortcut action failed
                            run {
                                AlertDialog.Builder(act, (act as SitesHome).getDialogTheme())
                                    .setTitle(getString(R.string.quick_shortcut_title))
                                    .setMessage(getString(R.string.failed_to_change_area_state))
                                    .setCancelable(false)
                                    .setNegativeButton(getString(R.string.ok)) { dialog, _ -> dialog.cancel() }
                                    .show()
                            }
                        } else {
                            // Handler() binds to the main looper because this block runs inside
                            // runOnUiThread. The success highlight stays for 3000 ms and then
                            // clears.
                            Handler().postDelayed({
                                // Show feedback on successful completion
                                shortcutButton.isSelected = false
                            }, 3000)
                        }
                    }
                    // Set only when a command was sent. Otherwise the block below clears the
                    // selected state and progress that were turned on before submit.
                    submittedTask = true
                }
            }
            if (!submittedTask) {
                // Set the button off.
                activity?.runOnUiThread {
                    shortcutButton.isSelected = false
                    shortcutProgress.visibility = View.GONE
                }
            }
        }
    }

    private fun runDoorShortcut(shortcut: Shortcut) {
        if (executor.isShutdown) return
        val shortcutButton = getShortcutButton(shortcut.index) ?: return
        val shortcutProgress = getShortcutProgress(shortcut.index) ?: return

        // Turn shortcut on
        shortcutButton.isSelected = true
        shortcutProgress.visibility = View.VISIBLE

        // Prepare the panel connection
        preloadControllerAsync()

        executor.submit {
            controller = PanelController.getInstance()
            var submittedTask = false
            if ( PanelController.getSessionId() > 0 ) {
                if(controller != null && activity != null && shortcut.door != null) {
                    val act = activity ?: return@submit
                    val controller = controller ?: return@submit
                    val door = shortcut.door ?: return@submit

                    // Open the door
                    val result = controller.openDoorQuiet(act.applicationContext, door.doorID)

                    controller.disconnect(act.applicationContext)

                    // Run on ui thread next
                    act.runOnUiThread {
                        // Check for success of each action
                        shortcutButton.isSelected = result
                        shortcutProgress.visibility = View.GONE

                        // Let's see if the actions failed
                        if(!result) {
                            // Let user know the shortcut action failed
                            run {
                                AlertDialog.Builder(act, (act as SitesHome).getDialogTheme())
                                    .setTitle(getString(R.string.quick_shortcut_title))
                                    .setMessage(getString(R.string.failed_to_open_door))
                                    .setCancelable(false)
                                    .setNegativeButton(getString(R.string.ok)) { dialog, _ -> dialog.cancel() }
                                    .show()
                            }
                        } else {
                            Handler().postDelayed({
                                // Show feedback on successful completion
                                shortcutButton.isSelected = false
                            }, 3000)
                        }
                    }
                    submittedTask = true
                }
            }
            if (!submittedTask) {
                // Set the button off.
                activity?.runOnUiThread {
                    shortcutButton.isSelected = false
                    shortcutProgress.visibility = View.GONE
                }
            }
        }
    }

    private fun runOutputShortcut(shortcut: Shortcut) {
        if (executor.isShutdown) return
        val shortcutButton = getShortcutButton(shortcut.index) ?: return
        val shortcutProgress = getShortcutProgress(shortcut.index) ?: return

        // Turn shortcut on
        shortcutButton.isSelected = true
        shortcutProgress.visibility = View.VISIBLE

        // Prepare the panel connection
        preloadControllerAsync()

        executor.submit {
            controller = PanelController.getInstance()
            var submittedTask = false
            if ( PanelController.getSessionId() > 0 ) {
                if(controller != null && activity != null && shortcut.output != null) {
                    val act = activity ?: return@submit
                    val controller = controller ?: return@submit
                    val output = shortcut.output ?: return@submit

                    // Turn on the output.
                    val result = controller.turnOnOutputQuiet(act.applicationContext, output.outputID)

                    controller.disconnect(act.applicationContext)

                    // Run on ui thread next
                    act.runOnUiThread {
                        // Check for success of each action
                        shortcutButton.isSelected = result
                        shortcutProgress.visibility = View.GONE

                        // Let's see if the actions failed
                        if(!result) {
                            // Let user know the shortcut action failed
                            run {
                                AlertDialog.Builder(act, (act as SitesHome).getDialogTheme())
                                    .setTitle(getString(R.string.quick_shortcut_title))
                                    .setMessage(getString(R.string.failed_to_turn_output_on))
                                    .setCancelable(false)
                                    .setNegativeButton(getString(R.string.ok)) { dialog, _ -> dialog.cancel() }
                                    .show()
                            }
                        } else {
                            Handler().postDelayed({
                                // Show feedback on successful completion
                                shortcutButton.isSelected = false
                            }, 3000)
                        }
                    }
                    submittedTask = true
                }
            }
            if (!submittedTask) {
                // Set the button off.
                activity?.runOnUiThread {
                    shortcutButton.isSelected = false
                    shortcutProgress.visibility = View.GONE
                }
            }
        }
    }

    private fun preloadControllerAsync() {
        if (executor.isShutdown) return
        // Points the controller at this site, drops any open connection and reconnects. Connection
        // failures are not reported to the user here.
        executor.submit {
            controller = PanelController.getInstance()
            val act = activity ?: return@submit
            // Bail if no controller available
            controller ?: return@submit

            // Set the current site
            val site = site ?: return@submit

            // Set the panel in the controller
            controller?.panel = site

            controller?.closeConnection()

            // A null result from connectToBestSite ends the task. The return value of
            // openRemoteSession is not used here.
            if(controller?.connectToBestSite(act.applicationContext) ?: return@submit) {
                controller?.openRemoteSession(act.applicationContext)
            }
        }
    }

    // Shows the keyboard once the window gains focus
    private inner class FocusKeyboardListener(private val view: View) : ViewTreeObserver.OnWindowFocusChangeListener {
        override fun onWindowFocusChanged(hasFocus: Boolean) {
            if (hasFocus) {
                // show the keyboard and then remove this listener
                showKeyboardIfFocused(view)
                // Removed after the first focus gain, so the keyboard is shown once.
                view.viewTreeObserver.removeOnWindowFocusChangeListener(this)
            }
        }
    }

    // Callback for biometric API
    @RequiresApi(Build.VERSION_CODES.P)
    private inner class BiometricAuthCallback(private val cancellationSignal: CancellationSignal) : BiometricPrompt.AuthenticationCallback() {
        /**
         * An error ends the prompt, so the signal is cancelled and the PIN dialog takes over.
         */
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            super.onAuthenticationError(errorCode, errString)
            // Cancel and fall back to PIN entry
            cancellationSignal.cancel()
            this@SiteShortcutsFragment.cancellationSignal = null
            this@SiteShortcutsFragment.requestPin()
        }

        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            super.onAuthenticationSucceeded(result)
            // Show the shortcuts
            this@SiteShortcutsFragment.refreshShortcutButtons()
        }
    }

    // Callback for fingerprint api
    private inner class FingerprintAuthCallback(private val dialog: AlertDialog, private val site: SyncEntry) : FingerprintManager.AuthenticationCallback() {
        override fun onAuthenticationError(errMsgId: Int, errString: CharSequence?) {
            super.onAuthenticationError(errMsgId, errString)
            // Show the error icon
            dialog.findViewById<ImageView>(R.id.fingerprintIcon).visibility = View.INVISIBLE
            dialog.findViewById<ImageView>(R.id.fingerprintErrorIcon).visibility = View.VISIBLE
        }


        /**
         * A failed match is not final; the sensor keeps listening, so only the icon changes.
         */
        override fun onAuthenticationFailed() {
            super.onAuthenticationFailed()
            // Show the error icon
            dialog.findViewById<ImageView>(R.id.fingerprintIcon).visibility = View.INVISIBLE
            dialog.findViewById<ImageView>(R.id.fingerprintErrorIcon).visibility = View.VISIBLE
        }

        override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence?) {
            super.onAuthenticationHelp(helpMsgId, helpString)
            // Show the help text, then restore the dialog after a delay
            dialog.findViewById<ImageView>(R.id.fingerprintIcon).visibility = View.INVISIBLE
            dialog.findViewById<ImageView>(R.id.fingerprintErrorIcon).visibility = View.VISIBLE
            dialog.findViewById<TextView>(R.id.fingerprintText).text = String.format("%s %s\n\n%s",
                getString(R.string.finger_print_authentication),
                site.siteName,
                helpString
            )
            // The help text stays for 2000 ms, then updateFingerprintDialog restores the normal
            // icon and title.
            Handler().postDelayed({
                updateFingerprintDialog(dialog)
            }, 2000)

        }

        override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult?) {
            super.onAuthenticationSucceeded(result)
            // Show the success icon and the shortcuts
            dialog.findViewById<ImageView>(R.id.fingerprintIcon).visibility = View.INVISIBLE
            dialog.findViewById<ImageView>(R.id.fingerprintErrorIcon).visibility = View.INVISIBLE
            dialog.findViewById<ImageView>(R.id.fingerprintSuccessIcon).visibility = View.VISIBLE
            dialog.dismiss()
            this@SiteShortcutsFragment.cancellationSignal = null
            this@SiteShortcutsFragment.refreshShortcutButtons()
        }
    }

    /**
     * Without a site the title cannot be rebuilt, and the dialog is left as it is.
     */
    private fun updateFingerprintDialog(dialog: AlertDialog) {
        // Site
        val site = site ?: return

        dialog.findViewById<ImageView>(R.id.fingerprintIcon).apply {
            this.visibility = View.VISIBLE
        }

        dialog.findViewById<ImageView>(R.id.fingerprintErrorIcon).apply {
            this.visibility = View.INVISIBLE
        }

        dialog.findViewById<TextView>(R.id.fingerprintText).apply {
            text = String.format("%s %s",
                getString(R.string.finger_print_authentication),
                site.siteName
            )
        }
    }
}
