package au.com.caltezo.ifob_control;

import android.content.Context;

import l2.e_2;
import l2.f_2;

import m2.a_2;

/**
 * Each call creates a fresh graphic and processor. They share the one overlay and context, and the
 * context must implement BarcodeUpdateListener.
 */
class BarcodeProcessorFactory implements e_2.b_2<a_2> {
    private GraphicOverlay<BarcodeGraphic> overlay;
    private Context context;

    public BarcodeProcessorFactory(GraphicOverlay<BarcodeGraphic> barcodeGraphicOverlay, Context context) {
        overlay = barcodeGraphicOverlay;
        this.context = context;
    }

    @Override
    public f_2<a_2> a(a_2 barcode) {
        BarcodeGraphic graphic = new BarcodeGraphic(overlay);
        return new BarcodeProcessor(overlay, graphic, context);
    }
}
