/*
 * Binds one row of the system_information_keypad_temperature_row layout: a divider, a keypad name,
 * a section header and a temperature text. The single inflate method hands the inflated root to
 * bind. bind checks the four ids in order, then either builds the binding or throws, naming the
 * first missing one. The divider must be present but is not stored.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import au.com.caltezo.ifobcontrol.R;
import androidx.viewbinding.ViewBindings;

/**
 * Built only through bind; the three text fields are final and non-null once it succeeds.
 */
public final class SystemInformationKeypadTemperatureRowBinding {
    @NonNull
    private final RelativeLayout rootView;

    /**
     * Each TextView field comes from an id that matches its name, and the cast requires a TextView
     * in the layout.
     */
    @NonNull
    public final TextView keypadName;

    @NonNull
    public final TextView keypadSectionHeader;

    @NonNull
    public final TextView keypadTemperature;

    /**
     * keypadDivider is accepted but not assigned, so only the three text views and the root are
     * kept.
     */
    private SystemInformationKeypadTemperatureRowBinding(@NonNull RelativeLayout rootView,
            @NonNull View keypadDivider, @NonNull TextView keypadName,
            @NonNull TextView keypadSectionHeader, @NonNull TextView keypadTemperature) {
        this.rootView = rootView;
        this.keypadName = keypadName;
        this.keypadSectionHeader = keypadSectionHeader;
        this.keypadTemperature = keypadTemperature;
    }

    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * No parentless overload exists, so callers always choose a parent, which may be null, and an
     * attach flag; a true flag with a null parent fails at addView.
     */
    @NonNull
    public static SystemInformationKeypadTemperatureRowBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false, so the row's own root comes back even when a parent is given; the
        // parent only supplies layout params.
        View root = inflater.inflate(R.layout.system_information_keypad_temperature_row, parent,
                false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SystemInformationKeypadTemperatureRowBinding bind(@NonNull View rootView) {
        // Each lookup records its id first so the error can name the missing view.
        int id;
        missingId: {
            // The divider is checked first and only for presence; if it is absent, bind fails
            // before it reaches the text views.
            id = R.id.keypadDivider;
            View keypadDivider = ViewBindings.findChildViewById(rootView, id);
            if (keypadDivider == null) {
                break missingId;
            }

            id = R.id.keypadName;
            TextView keypadName = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (keypadName == null) {
                break missingId;
            }

            id = R.id.keypadSectionHeader;
            TextView keypadSectionHeader = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (keypadSectionHeader == null) {
                break missingId;
            }

            id = R.id.keypadTemperature;
            TextView keypadTemperature = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (keypadTemperature == null) {
                break missingId;
            }

            // Needs a RelativeLayout root; any other root type throws a ClassCastException here.
            return new SystemInformationKeypadTemperatureRowBinding((RelativeLayout) rootView,
                    keypadDivider, keypadName, keypadSectionHeader, keypadTemperature);
        }
        // Reaching here means a break fired, so id is the id whose lookup returned null; the
        // message gives it in package:id/name form.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
