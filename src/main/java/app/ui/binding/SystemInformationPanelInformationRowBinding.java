/*
 * Binds one row of the system_information_panel_information_row layout, keeping its date-time and
 * version texts. The single inflate method passes the inflated root to bind. bind checks five
 * TextView ids in order, then either builds the binding or throws, naming the first missing id.
 * The two title views and the section header must be present, but they are not stored.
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

public final class SystemInformationPanelInformationRowBinding {
    @NonNull
    private final RelativeLayout rootView;

    /**
     * Found under the id dateTime, which is also the first id bind checks.
     */
    @NonNull
    public final TextView dateTime;

    /**
     * Found under the id version, checked fourth, after the section header.
     */
    @NonNull
    public final TextView version;

    /**
     * Takes all five text views in bind's lookup order, but assigns only dateTime and version
     * besides the root.
     */
    private SystemInformationPanelInformationRowBinding(@NonNull RelativeLayout rootView,
            @NonNull TextView dateTime, @NonNull TextView dateTimeTitle,
            @NonNull TextView panelSectionHeader, @NonNull TextView version,
            @NonNull TextView versionTitle) {
        this.rootView = rootView;
        this.dateTime = dateTime;
        this.version = version;
    }

    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * Callers always pass a parent, which may be null, and an attach flag; a true flag needs a
     * non-null parent for addView.
     */
    @NonNull
    public static SystemInformationPanelInformationRowBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false, so the row root is returned and attachment is left to the check
        // below.
        View root = inflater.inflate(R.layout.system_information_panel_information_row, parent,
                false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SystemInformationPanelInformationRowBinding bind(@NonNull View rootView) {
        // Each lookup records its id first so the error can name the missing view.
        int id;
        missingId: {
            // If dateTime is missing, bind reports it even when later ids are missing too, because
            // checks stop at the first failure.
            id = R.id.dateTime;
            TextView dateTime = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (dateTime == null) {
                break missingId;
            }

            id = R.id.dateTimeTitle;
            TextView dateTimeTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (dateTimeTitle == null) {
                break missingId;
            }

            id = R.id.panelSectionHeader;
            TextView panelSectionHeader = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (panelSectionHeader == null) {
                break missingId;
            }

            id = R.id.version;
            TextView version = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (version == null) {
                break missingId;
            }

            // The last check; only after it passes does bind reach the constructor.
            id = R.id.versionTitle;
            TextView versionTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (versionTitle == null) {
                break missingId;
            }

            // A root that is not a RelativeLayout throws a ClassCastException here, after all five
            // lookups succeed.
            return new SystemInformationPanelInformationRowBinding((RelativeLayout) rootView,
                    dateTime, dateTimeTitle, panelSectionHeader, version, versionTitle);
        }
        // id was overwritten before each lookup, so it names the failed one; getResourceName gives
        // it in package:id/name form for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
