/*
 * Builds one tracker per newly detected barcode. Each gets a fresh BarcodeGraphic on the shared
 * overlay and a BarcodeProcessor tied to the stored context, which must implement
 * BarcodeUpdateListener or the processor constructor throws.
 */
package au.com.caltezo.ifob_control;

import android.content.Context;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

class BarcodeProcessorFactory implements MultiProcessor.Factory<Barcode> {
    private GraphicOverlay<BarcodeGraphic> overlay;
    private Context context;

    public BarcodeProcessorFactory(GraphicOverlay<BarcodeGraphic> barcodeGraphicOverlay, Context context) {
        overlay = barcodeGraphicOverlay;
        this.context = context;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        // Each BarcodeGraphic constructor advances a shared static colour index, so successive
        // barcodes cycle through blue, cyan and green.
        BarcodeGraphic graphic = new BarcodeGraphic(overlay);
        return new BarcodeProcessor(overlay, graphic, context);
    }
}
