package au.com.caltezo.ifob_control;

import android.content.Context;

import l2.b_2;
import l2.f_2;

import m2.a_2;

public class BarcodeProcessor extends f_2<a_2> {
    private GraphicOverlay<BarcodeGraphic> overlay;
    private BarcodeGraphic graphic;
    private BarcodeUpdateListener listener;

    public interface BarcodeUpdateListener {
        void onBarcodeDetected(a_2 barcode);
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
    public void b(b_2.a_2<a_2> detections) {
        overlay.remove(graphic);
    }

    /**
     * Removes the barcode graphic from the overlay.
     */
    @Override
    public void a() {
        overlay.remove(graphic);
    }

    /**
     * Passes the track id of a new item to the graphic.
     */
    @Override
    public void c(int id, a_2 item) {
        graphic.setTrackId(id);
    }

    /**
     * Update the item within the overlay and notify the listener when it is centered.
     */
    @Override
    public void d(b_2.a_2<a_2> detectionResults, a_2 item) {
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
