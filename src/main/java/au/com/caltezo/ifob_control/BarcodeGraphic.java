package au.com.caltezo.ifob_control;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * Graphic that follows a barcode within an associated graphic overlay view and
 * checks whether the barcode is near the centre of the canvas.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {

    private static final int[] colors = new int[] {
            Color.BLUE,
            Color.CYAN,
            Color.GREEN
    };

    /**
     * This is static and shared, so each new graphic advances the colour. The first gets CYAN,
     * then GREEN, then BLUE, and the cycle repeats.
     */
    private static int colorIndex = 0;

    private volatile Barcode barcode;
    private Paint boxPaint;
    private Paint textPaint;
    private volatile Boolean centered;


    BarcodeGraphic(GraphicOverlay overlay) {
        super(overlay);

        colorIndex = (colorIndex + 1) % colors.length;
        int color = colors[colorIndex];

        boxPaint = new Paint();
        boxPaint.setColor(color);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(4.0f);

        textPaint = new Paint();
        textPaint.setColor(color);
        textPaint.setTextSize(36.0f);

        centered = false;
    }

    public void setTrackId(int id) {
    }


    @Override
    public void draw(Canvas canvas) {
        // The volatile field is read once, so the whole draw uses one barcode even if setBarcode
        // runs meanwhile.
        Barcode barcode = this.barcode;
        if (barcode == null) {
            // With no barcode, centered keeps its previous value.
            return;
        }

        // Maps the bounding box of the barcode to view coordinates.
        RectF rect = new RectF(barcode.getBoundingBox());
        rect.left = translateX(rect.left);
        rect.top = translateY(rect.top);
        rect.right = translateX(rect.right);
        rect.bottom = translateY(rect.bottom);

        // Checks if the barcode is near the centre of the canvas
        float rectCenterX = rect.centerX();
        float rectCenterY = rect.centerY();
        float screenCenterX = canvas.getWidth() / 2f;
        float screenCenterY = canvas.getHeight() / 2f;
        // Strict bounds of plus or minus 200 px on both axes. For example, a 1080x1920 canvas has
        // its centre at (540, 960), so the box centre must lie in x 340 to 740 and y 760 to 1160.
        if (rectCenterX > screenCenterX - 200 && rectCenterX < screenCenterX + 200
                && rectCenterY > screenCenterY - 200 && rectCenterY < screenCenterY + 200) {
            centered = true;
        }
        else {
            centered = false;
        }
    }

    /**
     * This reflects the most recent draw, so it lags setBarcode until the overlay redraws.
     */
    boolean isCentered() { return centered; }

    void setBarcode(Barcode barcode) {
        this.barcode = barcode;
        postInvalidate();
    }
}
