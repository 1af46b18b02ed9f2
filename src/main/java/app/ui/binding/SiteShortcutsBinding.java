/*
 * Binds the views of the fragment_site_shortcuts_activity layout to typed fields: a loading area,
 * a no-connection text, eight shortcut slots and an outer holder. Both inflate overloads end in
 * bind, which looks up twenty-eight ids in a fixed order. It either passes every view to the
 * private constructor or throws, naming the first id that was not found. Each slot is a Button, a
 * RelativeLayout holder and a ProgressBar, looked up as a group of three. The loading progress bar
 * must exist for bind to succeed, but it is not kept as a field.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import au.com.caltezo.ifobcontrol.R;
import androidx.viewbinding.ViewBindings;

/**
 * Built only through bind, because the constructor is private; all twenty-seven public fields are
 * final and non-null once construction succeeds.
 */
public final class SiteShortcutsBinding {
    /**
     * Layout root as handed to bind, returned unchanged by getRoot.
     */
    @NonNull
    private final RelativeLayout rootView;

    /**
     * Bound from the id loadingShortcutsProgressBarLayout, so the field name and the layout id
     * differ.
     */
    @NonNull
    public final RelativeLayout loadingLayout;

    /**
     * Bound from the id noConnectionShortcutsDescription and typed as AppCompatTextView, so the
     * view in the layout must be an AppCompatTextView or a subclass of it.
     */
    @NonNull
    public final AppCompatTextView noConnectionDescription;

    /**
     * Slot 1 of 8. Each slot's Button, holder and ProgressBar come from ids that match their field
     * names, such as shortcut1Button, shortcut1Holder and shortcut1Progress.
     */
    @NonNull
    public final Button shortcut1Button;

    /**
     * Holder of slot 1; the cast in bind requires a RelativeLayout in the layout.
     */
    @NonNull
    public final RelativeLayout shortcut1Holder;

    /**
     * Progress bar of slot 1; the cast in bind requires a ProgressBar in the layout.
     */
    @NonNull
    public final ProgressBar shortcut1Progress;

    /**
     * Slot 2, bound the same way as slot 1 from the shortcut2 ids.
     */
    @NonNull
    public final Button shortcut2Button;

    @NonNull
    public final RelativeLayout shortcut2Holder;

    @NonNull
    public final ProgressBar shortcut2Progress;

    /**
     * Slot 3, bound from the shortcut3 ids.
     */
    @NonNull
    public final Button shortcut3Button;

    @NonNull
    public final RelativeLayout shortcut3Holder;

    @NonNull
    public final ProgressBar shortcut3Progress;

    /**
     * Slot 4, bound from the shortcut4 ids.
     */
    @NonNull
    public final Button shortcut4Button;

    @NonNull
    public final RelativeLayout shortcut4Holder;

    @NonNull
    public final ProgressBar shortcut4Progress;

    /**
     * Slot 5, bound from the shortcut5 ids.
     */
    @NonNull
    public final Button shortcut5Button;

    @NonNull
    public final RelativeLayout shortcut5Holder;

    @NonNull
    public final ProgressBar shortcut5Progress;

    /**
     * Slot 6, bound from the shortcut6 ids.
     */
    @NonNull
    public final Button shortcut6Button;

    @NonNull
    public final RelativeLayout shortcut6Holder;

    @NonNull
    public final ProgressBar shortcut6Progress;

    /**
     * Slot 7, bound from the shortcut7 ids.
     */
    @NonNull
    public final Button shortcut7Button;

    @NonNull
    public final RelativeLayout shortcut7Holder;

    @NonNull
    public final ProgressBar shortcut7Progress;

    /**
     * Slot 8, the last slot; its three views are looked up just before siteShortcutsHolder.
     */
    @NonNull
    public final Button shortcut8Button;

    @NonNull
    public final RelativeLayout shortcut8Holder;

    @NonNull
    public final ProgressBar shortcut8Progress;

    /**
     * Looked up last, after all eight slots, under an id that matches the field name.
     */
    @NonNull
    public final RelativeLayout siteShortcutsHolder;

    /**
     * Parameters follow bind's lookup order. loadingShortcutsProgressBar is accepted but not
     * assigned, so the instance keeps twenty-seven views besides the root.
     */
    private SiteShortcutsBinding(@NonNull RelativeLayout rootView,
            @NonNull ProgressBar loadingShortcutsProgressBar,
            @NonNull RelativeLayout loadingLayout,
            @NonNull AppCompatTextView noConnectionDescription,
            @NonNull Button shortcut1Button, @NonNull RelativeLayout shortcut1Holder,
            @NonNull ProgressBar shortcut1Progress, @NonNull Button shortcut2Button,
            @NonNull RelativeLayout shortcut2Holder, @NonNull ProgressBar shortcut2Progress,
            @NonNull Button shortcut3Button, @NonNull RelativeLayout shortcut3Holder,
            @NonNull ProgressBar shortcut3Progress, @NonNull Button shortcut4Button,
            @NonNull RelativeLayout shortcut4Holder, @NonNull ProgressBar shortcut4Progress,
            @NonNull Button shortcut5Button, @NonNull RelativeLayout shortcut5Holder,
            @NonNull ProgressBar shortcut5Progress, @NonNull Button shortcut6Button,
            @NonNull RelativeLayout shortcut6Holder, @NonNull ProgressBar shortcut6Progress,
            @NonNull Button shortcut7Button, @NonNull RelativeLayout shortcut7Holder,
            @NonNull ProgressBar shortcut7Progress, @NonNull Button shortcut8Button,
            @NonNull RelativeLayout shortcut8Holder, @NonNull ProgressBar shortcut8Progress,
            @NonNull RelativeLayout siteShortcutsHolder) {
        // Assignments run in parameter order; each slot's button, holder and progress bar are
        // stored together.
        this.rootView = rootView;
        this.loadingLayout = loadingLayout;
        this.noConnectionDescription = noConnectionDescription;
        this.shortcut1Button = shortcut1Button;
        this.shortcut1Holder = shortcut1Holder;
        this.shortcut1Progress = shortcut1Progress;
        this.shortcut2Button = shortcut2Button;
        this.shortcut2Holder = shortcut2Holder;
        this.shortcut2Progress = shortcut2Progress;
        this.shortcut3Button = shortcut3Button;
        this.shortcut3Holder = shortcut3Holder;
        this.shortcut3Progress = shortcut3Progress;
        this.shortcut4Button = shortcut4Button;
        this.shortcut4Holder = shortcut4Holder;
        this.shortcut4Progress = shortcut4Progress;
        this.shortcut5Button = shortcut5Button;
        this.shortcut5Holder = shortcut5Holder;
        this.shortcut5Progress = shortcut5Progress;
        this.shortcut6Button = shortcut6Button;
        this.shortcut6Holder = shortcut6Holder;
        this.shortcut6Progress = shortcut6Progress;
        this.shortcut7Button = shortcut7Button;
        this.shortcut7Holder = shortcut7Holder;
        this.shortcut7Progress = shortcut7Progress;
        this.shortcut8Button = shortcut8Button;
        this.shortcut8Holder = shortcut8Holder;
        this.shortcut8Progress = shortcut8Progress;
        // The last assignment; after it the binding is complete and no field changes again.
        this.siteShortcutsHolder = siteShortcutsHolder;
    }

    /**
     * Gives callers the root bind received, typed as RelativeLayout.
     */
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * Convenience form with no parent and no attachment; the root gets no layout params from a
     * parent.
     */
    @NonNull
    public static SiteShortcutsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SiteShortcutsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false, so inflate returns the layout's own root. A given parent
        // only shapes layout params; attaching happens below.
        View root = inflater.inflate(R.layout.fragment_site_shortcuts_activity, parent, false);
        // A true flag with a null parent fails at addView, so callers that attach must pass a
        // parent.
        if (attachToParent) {
            parent.addView(root);
        }
        // Views are found the same way whether or not the root was attached.
        return bind(root);
    }

    /**
     * Fails fast on the first missing id. With 28 lookups, a layout that lacks both
     * shortcut3Holder and shortcut7Button reports only shortcut3Holder, because the slots are
     * checked from 1 to 8.
     */
    @NonNull
    public static SiteShortcutsBinding bind(@NonNull View rootView) {
        // Each lookup records its id first so the error can name the missing view.
        int id;
        // Each failed lookup breaks to this label's end, skipping the constructor; the only normal
        // exit from the block is the return.
        missingId: {
            // Must exist for bind to succeed, even though the constructor does not store it.
            id = R.id.loadingShortcutsProgressBar;
            ProgressBar loadingShortcutsProgressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (loadingShortcutsProgressBar == null) {
                break missingId;
            }

            // The layout id ends in Layout, while the local and the field drop that suffix.
            id = R.id.loadingShortcutsProgressBarLayout;
            RelativeLayout loadingLayout = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
            if (loadingLayout == null) {
                break missingId;
            }

            // The cast to AppCompatTextView fails if the layout declares a view type that is not
            // one.
            id = R.id.noConnectionShortcutsDescription;
            AppCompatTextView noConnectionDescription = (AppCompatTextView) ViewBindings.findChildViewById(rootView, id);
            if (noConnectionDescription == null) {
                break missingId;
            }

            // Slot 1 of 8; each slot repeats the same order of button, holder and progress bar.
            id = R.id.shortcut1Button;
            Button shortcut1Button = (Button) ViewBindings.findChildViewById(rootView, id);
            if (shortcut1Button == null) {
                break missingId;
            }

            id = R.id.shortcut1Holder;
            RelativeLayout shortcut1Holder = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
            if (shortcut1Holder == null) {
                break missingId;
            }

            id = R.id.shortcut1Progress;
            ProgressBar shortcut1Progress = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (shortcut1Progress == null) {
                break missingId;
            }

            // Slot 2, same three lookups in the same order.
            id = R.id.shortcut2Button;
            Button shortcut2Button = (Button) ViewBindings.findChildViewById(rootView, id);
            if (shortcut2Button == null) {
                break missingId;
            }

            id = R.id.shortcut2Holder;
            RelativeLayout shortcut2Holder = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
            if (shortcut2Holder == null) {
                break missingId;
            }

            id = R.id.shortcut2Progress;
            ProgressBar shortcut2Progress = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (shortcut2Progress == null) {
                break missingId;
            }

            // Slot 3.
            id = R.id.shortcut3Button;
            Button shortcut3Button = (Button) ViewBindings.findChildViewById(rootView, id);
            if (shortcut3Button == null) {
                break missingId;
            }

            id = R.id.shortcut3Holder;
            RelativeLayout shortcut3Holder = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
            if (shortcut3Holder == null) {
                break missingId;
            }

            id = R.id.shortcut3Progress;
            ProgressBar shortcut3Progress = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (shortcut3Progress == null) {
                break missingId;
            }

            // Slot 4.
            id = R.id.shortcut4Button;
            Button shortcut4Button = (Button) ViewBindings.findChildViewById(rootView, id);
            if (shortcut4Button == null) {
                break missingId;
            }

            id = R.id.shortcut4Holder;
            RelativeLayout shortcut4Holder = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
            if (shortcut4Holder == null) {
                break missingId;
            }

            id = R.id.shortcut4Progress;
            ProgressBar shortcut4Progress = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (shortcut4Progress == null) {
                break missingId;
            }

            // Slot 5.
            id = R.id.shortcut5Button;
            Button shortcut5Button = (Button) ViewBindings.findChildViewById(rootView, id);
            if (shortcut5Button == null) {
                break missingId;
            }

            id = R.id.shortcut5Holder;
            RelativeLayout shortcut5Holder = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
            if (shortcut5Holder == null) {
                break missingId;
            }

            id = R.id.shortcut5Progress;
            ProgressBar shortcut5Progress = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (shortcut5Progress == null) {
                break missingId;
            }

            // Slot 6.
            id = R.id.shortcut6Button;
            Button shortcut6Button = (Button) ViewBindings.findChildViewById(rootView, id);
            if (shortcut6Button == null) {
                break missingId;
            }

            id = R.id.shortcut6Holder;
            RelativeLayout shortcut6Holder = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
            if (shortcut6Holder == null) {
                break missingId;
            }

            id = R.id.shortcut6Progress;
            ProgressBar shortcut6Progress = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (shortcut6Progress == null) {
                break missingId;
            }

            // Slot 7.
            id = R.id.shortcut7Button;
            Button shortcut7Button = (Button) ViewBindings.findChildViewById(rootView, id);
            if (shortcut7Button == null) {
                break missingId;
            }

            id = R.id.shortcut7Holder;
            RelativeLayout shortcut7Holder = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
            if (shortcut7Holder == null) {
                break missingId;
            }

            id = R.id.shortcut7Progress;
            ProgressBar shortcut7Progress = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (shortcut7Progress == null) {
                break missingId;
            }

            // Slot 8, the final slot before the outer holder.
            id = R.id.shortcut8Button;
            Button shortcut8Button = (Button) ViewBindings.findChildViewById(rootView, id);
            if (shortcut8Button == null) {
                break missingId;
            }

            id = R.id.shortcut8Holder;
            RelativeLayout shortcut8Holder = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
            if (shortcut8Holder == null) {
                break missingId;
            }

            id = R.id.shortcut8Progress;
            ProgressBar shortcut8Progress = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (shortcut8Progress == null) {
                break missingId;
            }

            // Checked only after all eight slots have been found.
            id = R.id.siteShortcutsHolder;
            RelativeLayout siteShortcutsHolder = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
            if (siteShortcutsHolder == null) {
                break missingId;
            }

            // Requires the layout root to be a RelativeLayout; another root type throws a
            // ClassCastException here, after every lookup has passed.
            return new SiteShortcutsBinding((RelativeLayout) rootView,
                    loadingShortcutsProgressBar, loadingLayout, noConnectionDescription,
                    shortcut1Button, shortcut1Holder, shortcut1Progress, shortcut2Button,
                    shortcut2Holder, shortcut2Progress, shortcut3Button, shortcut3Holder,
                    shortcut3Progress, shortcut4Button, shortcut4Holder, shortcut4Progress,
                    shortcut5Button, shortcut5Holder, shortcut5Progress, shortcut6Button,
                    shortcut6Holder, shortcut6Progress, shortcut7Button, shortcut7Holder,
                    shortcut7Progress, shortcut8Button, shortcut8Holder, shortcut8Progress,
                    siteShortcutsHolder);
        }
        // id holds the last id assigned, which is the one whose lookup returned null;
        // getResourceName turns it into a readable package:id/name string.
        String missingId = rootView.getResources().getResourceName(id);
        // Reports the missing view rather than returning a binding with null fields.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
