/*
 * Checks that a setup URL fills the serial and app-code fields of the new-site form, whether it
 * comes from a scanned QR code or arrives as a VIEW intent. The first test also walks the camera
 * permission flow: the explanation dialog, the request with code 2, the grant, then
 * onRequestPermissionsResult. scan() feeds detections through the app's processors and draws the
 * overlay between frames. field() asserts that a field is on screen before reading it.
 */
package au.com.caltezo.ifob_control;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.util.SparseArray;
import android.widget.EditText;

import au.com.caltezo.ifobcontrol.R;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static au.com.caltezo.ifob_control.Home.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Setting up a site from a QR code or a setup link. Under Robolectric the camera and the Play
 * services barcode detector are not there, so the test plays the detector: it hands Detections
 * holding a QR Barcode to a MultiProcessor over the app's own BarcodeProcessorFactory, built on the
 * scanner's overlay as QrScannerFragment builds it, and draws the overlay as the view would.
 */
@RunWith(RobolectricTestRunner.class)
public class QrSetupTest {

    @Test
    public void qrCodeFillsTheSettingsForm() {
        // openSettings() shows the add-site form first, so the scanned values land in its fields.
        SitesHome home = openSettings();
        // the camera permission is not granted yet: the scanner explains, then asks for it
        shadowOf(home).clickMenuItem(R.id.action_qr_code_scan);
        idle();
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.camera_permission_required_explanation),
                shadowOf(explanation).getMessage().toString());
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The request's code, 2, is the one passed back to onRequestPermissionsResult below.
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // Granted on the application before the result is delivered, so a permission check inside
        // the handler finds it granted; 0 in the results array is
        // PackageManager.PERMISSION_GRANTED.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        home.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {0});
        idle();

        scan(home, "https://www.alarmportal.example/setup?SN=123456&AC=654321");

        assertEquals("123456", field(home, R.id.panelSerialNumberEditText));
        assertEquals("654321", field(home, R.id.panelAppCodeEditText));
    }

    @Test
    public void qrCodeWithoutSerialLeavesTheSerialEmpty() {
        // Granted up front, so this test skips the permission flow that the first test walks
        // through.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        SitesHome home = openSettings();
        ((EditText) home.findViewById(R.id.panelSerialNumberEditText)).setText("111111");
        shadowOf(home).clickMenuItem(R.id.action_qr_code_scan);
        idle();

        scan(home, "https://www.alarmportal.example/setup?AC=654321");

        assertEquals("", field(home, R.id.panelSerialNumberEditText));
        assertEquals("654321", field(home, R.id.panelAppCodeEditText));
    }

    @Test
    public void setupLinkOpensTheFilledSettingsForm() {
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.alarmportal.example/setup?SN=123456&AC=654321"));
        // A VIEW intent carrying the setup link starts SitesHome with the form already filled.
        SitesHome home = Robolectric.buildActivity(SitesHome.class, link).setup().get();
        idle();

        assertEquals("123456", field(home, R.id.panelSerialNumberEditText));
        assertEquals("654321", field(home, R.id.panelAppCodeEditText));
    }

    private static SitesHome openSettings() {
        SitesHome home = Robolectric.buildActivity(SitesHome.class).setup().get();
        idle();
        shadowOf(home).clickMenuItem(R.id.action_add_new_site);
        idle();
        return home;
    }

    /** Plays the detector seeing a centred QR code on two frames: the overlay is drawn between them. */
    private static void scan(SitesHome home, String url) {
        GraphicOverlay<BarcodeGraphic> overlay = home.findViewById(R.id.barcode_reader_graphic_overlay);
        // MultiProcessor hands each detected barcode, keyed by its id, to a tracker that
        // BarcodeProcessorFactory creates.
        MultiProcessor<Barcode> processor = new MultiProcessor.Builder<>(new BarcodeProcessorFactory(overlay, home)).build();
        Barcode code = new Barcode();
        code.format = Barcode.QR_CODE;
        code.valueFormat = Barcode.URL;
        code.rawValue = url;
        code.displayValue = url;
        // A 200 by 200 square centred on 540,960, the middle of the 1080 by 1920 bitmap drawn
        // below.
        code.cornerPoints = new Point[] {new Point(440, 860), new Point(640, 860), new Point(640, 1060), new Point(440, 1060)};
        SparseArray<Barcode> items = new SparseArray<>();
        // Key 0 is the barcode's id; because both frames use it, the second frame updates the
        // first tracker instead of creating a new one.
        items.put(0, code);
        Detector.Detections<Barcode> frame = new Detector.Detections<>(items, new Frame.Metadata(), true);

        processor.receiveDetections(frame);
        // The overlay is drawn between the frames, as a view on screen would be, so its graphics
        // go through their draw step before the second frame arrives.
        overlay.draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));
        processor.receiveDetections(frame);
        // Runs the work posted to the main looper before field() reads the form.
        idle();
    }

    private static String field(SitesHome home, int id) {
        EditText field = home.findViewById(id);
        // isShown() also requires every parent to be visible, so a field hidden behind another
        // screen fails here.
        assertTrue(field.isShown());
        return field.getText().toString();
    }
}
