package au.com.caltezo.ifob_control;

import android.content.Context;
import android.util.AttributeSet;

public final class OverriddenClickImageButton extends LabelledImageButton {

    public OverriddenClickImageButton(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    // Runs the normal click handling but reports the click as not handled.
    @Override
    public boolean performClick() {
        super.performClick();
        // Callers that check the result see false even when a click listener ran.
        return false;
    }
}
