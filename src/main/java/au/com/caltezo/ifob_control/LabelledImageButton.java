/*
 * Draws the content description as text centred over the image. The text is coloured from the
 * android:textColor attribute for the current drawable state and shrinks to fit 90% of the width.
 */
package au.com.caltezo.ifob_control;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * An image button that writes its content description over its image, in its android:textColor
 * (for the button's state), since the placeholder art has no word of its own. Without a text
 * colour it is a plain image button.
 */
public class LabelledImageButton extends AppCompatImageButton {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ColorStateList labelColors;

    public LabelledImageButton(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        // Reads only android:textColor from the layout attributes, so index 0 in the result is
        // that attribute.
        TypedArray a = ctx.obtainStyledAttributes(attrs, new int[]{android.R.attr.textColor});
        labelColors = a.getColorStateList(0);
        // The TypedArray is recycled once the colour list is read.
        a.recycle();
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence label = getContentDescription();
        if (label == null || labelColors == null) {
            return;
        }
        // Falls back to the default colour when no state in the list matches.
        paint.setColor(labelColors.getColorForState(getDrawableState(), labelColors.getDefaultColor()));
        // 40% of the height, or less where the word would not fit across
        paint.setTextSize(getHeight() * 0.4f);
        float width = paint.measureText(label, 0, label.length());
        if (width > getWidth() * 0.9f) {
            // Scales the text linearly. On a 100 px wide, 50 px high button the text starts at 20
            // px; if it measures 120 px, it becomes 20 × 90 / 120 = 15 px.
            paint.setTextSize(paint.getTextSize() * getWidth() * 0.9f / width);
        }
        // ascent is negative, so (height − ascent − descent) / 2 puts the baseline where the
        // glyphs are vertically centred.
        canvas.drawText(label, 0, label.length(), getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
    }
}
