/*
 * Binds the fragment_site_system_information_activity layout to a loading area and a ListView.
 * Both inflate overloads end in bind, which checks three ids in order. bind then either builds the
 * binding or throws, naming the first missing id. The loading progress bar must exist but is not
 * kept as a field.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import au.com.caltezo.ifobcontrol.R;
import androidx.viewbinding.ViewBindings;

public final class SystemInformationBinding {
    @NonNull
    private final RelativeLayout rootView;

    /**
     * Bound from the id loadingSystemInformationProgressBarLayout, so the name differs from the
     * field.
     */
    @NonNull
    public final RelativeLayout loadingLayout;

    /**
     * Bound from an id that matches its field name; the cast requires a ListView in the layout.
     */
    @NonNull
    public final ListView systemInformationListView;

    /**
     * loadingSystemInformationProgressBar is required by bind but not assigned, so only two views
     * and the root are kept.
     */
    private SystemInformationBinding(@NonNull RelativeLayout rootView,
            @NonNull ProgressBar loadingSystemInformationProgressBar,
            @NonNull RelativeLayout loadingLayout, @NonNull ListView systemInformationListView) {
        this.rootView = rootView;
        this.loadingLayout = loadingLayout;
        this.systemInformationListView = systemInformationListView;
    }

    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SystemInformationBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SystemInformationBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false, so inflate returns the layout root rather than the parent; any
        // attachment happens below.
        View root = inflater.inflate(R.layout.fragment_site_system_information_activity, parent,
                false);
        // A true flag requires a non-null parent, because addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SystemInformationBinding bind(@NonNull View rootView) {
        // Each lookup records its id first so the error can name the missing view.
        int id;
        missingId: {
            // Checked first; if it is missing, the error names it even when the later ids are also
            // absent.
            id = R.id.loadingSystemInformationProgressBar;
            ProgressBar loadingSystemInformationProgressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (loadingSystemInformationProgressBar == null) {
                break missingId;
            }

            // The id carries a Layout suffix that the field name drops.
            id = R.id.loadingSystemInformationProgressBarLayout;
            RelativeLayout loadingLayout = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
            if (loadingLayout == null) {
                break missingId;
            }

            id = R.id.systemInformationListView;
            ListView systemInformationListView = (ListView) ViewBindings.findChildViewById(rootView, id);
            if (systemInformationListView == null) {
                break missingId;
            }

            // The cast needs a RelativeLayout root; another root type throws a ClassCastException
            // here.
            return new SystemInformationBinding((RelativeLayout) rootView,
                    loadingSystemInformationProgressBar, loadingLayout, systemInformationListView);
        }
        // id holds the id whose lookup failed, which getResourceName turns into package:id/name
        // form for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
