package au.com.caltezo.ifob_control;

import android.content.Context;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

public class BarcodeProcessor extends Tracker<Barcode> {
    private GraphicOverlay<BarcodeGraphic> overlay;
    private BarcodeGraphic graphic;
    private BarcodeUpdateListener listener;

    public interface BarcodeUpdateListener {
        void onBarcodeDetected(Barcode barcode);
    }

    /**
     * Throws unless the context implements BarcodeUpdateListener, so the hosting activity must
     * implement it.
     */
    BarcodeProcessor(GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic, Context context) {
        this.overlay = overlay;
        this.graphic = graphic;

        if (context instanceof BarcodeUpdateListener) {
            this.listener = (BarcodeUpdateListener)context;
        }
        else {
            throw new RuntimeException("Hosting activity must implement BarcodeUpdateListener");
        }
    }

    /**
     * Removes the barcode graphic from the overlay.
     */
    @Override
    public void onMissing(Detector.Detections<Barcode> detections) {
        overlay.remove(graphic);
    }

    /**
     * Removes the barcode graphic from the overlay.
     */
    @Override
    public void onDone() {
        overlay.remove(graphic);
    }

    /**
     * Passes the track id of a new item to the graphic.
     */
    @Override
    public void onNewItem(int id, Barcode item) {
        graphic.setTrackId(id);
    }

    /**
     * Update the item within the overlay and notify the listener when it is centered.
     */
    @Override
    public void onUpdate(Detector.Detections<Barcode> detectionResults, Barcode item) {
        // The graphic is added again on each update.
        overlay.add(graphic);
        graphic.setBarcode(item);
        // isCentered reflects the previous draw, not the item just set. The listener may fire on a
        // later update and may fire repeatedly while the code stays centred.
        if(graphic.isCentered())
        {
            listener.onBarcodeDetected(item);
        }
    }
}
