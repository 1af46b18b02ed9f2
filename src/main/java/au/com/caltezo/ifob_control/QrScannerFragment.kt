/*
 * Shows a back-camera QR code scanner inside SitesHome and handles the camera permission around
 * it. onCreateView records the host activity, registers scanReceiver for the local
 * "startQrCodeScanner" broadcast and puts a custom title view in the action bar. Each onResume
 * then runs requestCameraPermission, which either starts the camera or asks for the permission and
 * sets permissionRequested so that later resumes do not ask again. startCamera builds a QR-only
 * BarcodeDetector whose MultiProcessor gets its trackers from BarcodeProcessorFactory with the
 * graphic overlay, then starts the preview, and onStop stops and releases the camera source. The
 * host must be a SitesHome, because both the dialog and the action bar code cast to it.
 */
package au.com.caltezo.ifob_control

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.ui.binding.QrCodeReaderBinding
import au.com.caltezo.ifobcontrol.R
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.MultiProcessor
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector

class QrScannerFragment : Fragment() {

    /**
     * Inflated in onCreate, and its root is what onCreateView returns, so onCreate must have run
     * before the binding is touched.
     */
    private lateinit var binding: QrCodeReaderBinding
    /**
     * Set in onCreateView and null before that; while it is null, requestCameraPermission,
     * startCamera and scanReceiver all do nothing.
     */
    private var hostActivity: Activity? = null
    /**
     * Set only by startCamera; onStop stops and releases it.
     */
    private var cameraSource: CameraSource? = null
    private var barcodeDetector: BarcodeDetector? = null

    /**
     * Set while a camera permission request or its explanation dialog is
     * pending, so that [onResume] does not ask again; cleared by [startCamera].
     */
    private var permissionRequested = false

    /**
     * Starts the camera on a "startQrCodeScanner" broadcast only when the permission is already
     * granted; without it the broadcast is ignored and no request is made.
     */
    private val scanReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val fragmentActivity: Activity? = hostActivity
            if (fragmentActivity != null) {
                val permissionStatus = ContextCompat.checkSelfPermission(fragmentActivity, Manifest.permission.CAMERA)
                if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
                    startCamera()
                }
            }
        }
    }

    /**
     * Because onStop releases the camera source, each resume with the permission granted reaches
     * startCamera again and builds a new detector and camera source.
     */
    override fun onResume() {
        super.onResume()
        if (!permissionRequested) {
            requestCameraPermission()
        }
    }

    /**
     * Checks the camera permission and either starts the camera, requests the
     * permission, or first shows an explanation dialog when it is denied.
     */
    private fun requestCameraPermission() {
        val fragmentActivity: Activity = hostActivity ?: return
        val permissionStatus = ContextCompat.checkSelfPermission(fragmentActivity, Manifest.permission.CAMERA)
        when {
            // The flag stays set until startCamera runs, so after the user refuses, later resumes
            // neither show the dialog nor request again.
            permissionStatus == PackageManager.PERMISSION_DENIED -> {
                // Permission denied: show an explanation dialog whose OK button
                // requests the permission.
                permissionRequested = true
                fragmentActivity.runOnUiThread {
                    showPermissionDialog(fragmentActivity)
                }
            }
            permissionStatus != PackageManager.PERMISSION_GRANTED -> {
                // Any other status: request the permission directly.
                permissionRequested = true
                // Uses request code 2, the same value that the dialog's OK handler passes.
                ActivityCompat.requestPermissions(
                    fragmentActivity,
                    arrayOf(Manifest.permission.CAMERA),
                    2
                )
            }
            else -> {
                // Camera permission is already granted.
                startCamera()
            }
        }
    }

    /**
     * The dialog uses SitesHome's dialogTheme and has only an OK button; if it is dismissed any
     * other way, nothing is requested and permissionRequested stays set.
     */
    private fun showPermissionDialog(activity: Activity) {
        AlertDialog.Builder(
            activity,
            (activity as SitesHome).dialogTheme
        )
            .setTitle(resources.getString(R.string.attention))
            .setMessage(resources.getString(R.string.camera_permission_required_explanation))
            .setPositiveButton(resources.getString(R.string.ok)) { dialog, which -> onPermissionDialogConfirm(activity, dialog, which) }
            .show()
    }

    /**
     * Called when the user taps OK on the explanation dialog: dismisses it and
     * requests the camera permission.
     */
    private fun onPermissionDialogConfirm(activity: Activity, dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.CAMERA),
            2
        )
    }

    /**
     * The camera is not rebuilt here; that happens through startCamera on the next resume or
     * broadcast.
     */
    override fun onStop() {
        super.onStop()
        val src = cameraSource
        if (src != null) {
            src.stop()
            src.release()
        }
    }

    companion object
    {
        @JvmStatic
        fun newInstance(): QrScannerFragment
        {
            val frag = QrScannerFragment()
            val args = Bundle()
            args.putInt("section_number", 9)
            frag.arguments = args
            return frag
        }
    }

    /**
     * Builds the QR code detector and the camera source and starts the preview.
     */
    private fun startCamera()
    {
        // Clear the pending-permission flag
        permissionRequested = false
        // Without a host activity, nothing is built and permissionRequested is still cleared.
        val fragmentActivity: Activity? = hostActivity
        if (fragmentActivity != null)
        {
            val detector = BarcodeDetector.Builder(fragmentActivity)
                    .setBarcodeFormats(Barcode.QR_CODE)
                    .build()

            barcodeDetector = detector

            // When the detector is not operational, no processor or camera source is created, but
            // the detector is still stored in barcodeDetector.
            if (detector != null && detector.isOperational)
            {
                val overlay = binding.graphicOverlay

                // Only a GraphicOverlay gets a camera; the unchecked cast below assumes it holds
                // BarcodeGraphic items.
                if (overlay is GraphicOverlay<*>)
                {
                    val graphicOverlay = overlay as GraphicOverlay<BarcodeGraphic>
                    val factory = BarcodeProcessorFactory(graphicOverlay, fragmentActivity)
                    detector.setProcessor(
                            MultiProcessor.Builder(factory)
                                    .build())
                    // Preview size, frame rate and autofocus are requests; CameraSource picks the
                    // closest size the camera supports.
                    val cameraSrc = CameraSource.Builder(fragmentActivity, detector)
                            .setFacing(CameraSource.CAMERA_FACING_BACK)
                            .setRequestedPreviewSize(1080, 1920)
                            .setRequestedFps(15.0f)
                            .setAutoFocusEnabled(true)
                            .build()
                    cameraSource = cameraSrc
                    if (cameraSrc != null) {
                        binding.cameraPreview.start(cameraSrc, binding.graphicOverlay)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflated once per fragment instance with the fragment's own layoutInflater rather than
        // the inflater passed to onCreateView.
        binding = QrCodeReaderBinding.inflate(layoutInflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val activity = activity
        hostActivity = activity
        if (activity != null) {
            // From here on, a local "startQrCodeScanner" broadcast can start the camera through
            // scanReceiver.
            LocalBroadcastManager.getInstance(activity).registerReceiver(scanReceiver, IntentFilter("startQrCodeScanner"))
            val actionbar: ActionBar?
            val customView: View
            val customViewLayoutParams: ActionBar.LayoutParams

            // This cast throws if the host activity is not a SitesHome.
            actionbar = (activity as SitesHome).supportActionBar
            customViewLayoutParams = ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START or Gravity.CENTER_VERTICAL)

            if (actionbar != null) {
                customView = inflater.inflate(R.layout.action_bar_site_settings, container, false)
                if (customView != null) {
                    actionbar.setCustomView(customView, customViewLayoutParams)
                    // Assigning displayOptions replaces every display flag, so only the custom
                    // view is shown and the default title and home options are turned off.
                    actionbar.displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
                    (customView.parent as Toolbar).setContentInsetsRelative(0, 0)

                    // set the corresponding title
                    val title = actionbar.customView.findViewById<View>(R.id.pageName) as? TextView
                    // The title is set only if the pageName view exists and is a TextView;
                    // otherwise the step is skipped silently.
                    title?.text = getString(R.string.title_section_qr_code_scanner)

                    actionbar.elevation = 0f
                }
            }

            // Invalidates the options menu so the host rebuilds it for this screen.
            activity.invalidateOptionsMenu()
        }
        return binding.root
    }

}
