/*
 * Feeds a list where position 0 is a panel row showing the site's firmware version and date and
 * time, and each later position p shows the name and temperature of keypads.get(p - 1). The panel
 * binding and a growing list of keypad row bindings live in fields, and getView picks or inflates
 * the binding for a position and fills it. The panel text is written only after setSite has been
 * called. The adapter also owns a single-thread executor that callers reach with getExecutor and
 * stop with shutdownExecutor.
 */
package app.sitedata;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import app.ui.binding.SystemInformationKeypadTemperatureRowBinding;
import app.ui.binding.SystemInformationPanelInformationRowBinding;

import au.com.caltezo.ifobcontrol.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.jvm.internal.Intrinsics;

public final class KeypadAdapter extends ArrayAdapter<Keypad> {

    /**
     * The same list is handed to super, and getCount reads its size, so the list passed in is the
     * adapter's data.
     */
    private ArrayList<Keypad> keypads;
    /**
     * Bindings are appended in the order they are inflated, and getView reads the binding for
     * position p at index p - 1. Index and position must therefore stay aligned.
     */
    private ArrayList<SystemInformationKeypadTemperatureRowBinding> keypadRowBindings;
    private SystemInformationPanelInformationRowBinding panelRowBinding;
    /**
     * Null until setSite is called. While it is null, getView leaves the panel row's version and
     * date text as the layout has them.
     */
    private SyncEntry site;
    /**
     * Created in the constructor and never replaced. After shutdownExecutor it rejects any new
     * task.
     */
    private ExecutorService executor;

    public KeypadAdapter(Context context, ArrayList<Keypad> keypads) {
        super(context, R.layout.system_information_panel_information_row, keypads);
        // These Kotlin runtime checks throw at once when a non-null parameter is null, before any
        // field is set.
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(keypads, "data");
        this.keypads = keypads;
        keypadRowBindings = new ArrayList<>();
        executor = Executors.newSingleThreadExecutor();
    }

    public final ExecutorService getExecutor() {
        return executor;
    }

    public final void setSite(SyncEntry site) {
        Intrinsics.checkNotNullParameter(site, "site");
        this.site = site;
    }

    @Override
    public int getCount() {
        return keypads.size();
    }

    public final void shutdownExecutor() {
        // shutdownNow stops the executor: queued tasks do not run, and it interrupts running ones.
        executor.shutdownNow();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // With a null convertView a binding is inflated first: the panel binding at position 0, or
        // else a keypad row binding appended to the list. In every path except the fallback, the
        // returned view is a stored binding's root, not convertView.
        Intrinsics.checkNotNullParameter(parent, "parent");

        if (convertView == null) {
            // This a new view we inflate the new layout
            if (position == 0) {
                // The context is cast to Activity to reach its layout inflater. The adapter must
                // therefore be built with an Activity context, or this cast throws
                // ClassCastException.
                panelRowBinding = SystemInformationPanelInformationRowBinding.inflate(((Activity)getContext()).getLayoutInflater(),
                        parent, false);
                Intrinsics.checkNotNullExpressionValue(panelRowBinding,"inflate((context as Acti…tInflater, parent, false)");
            } else {
                SystemInformationKeypadTemperatureRowBinding rowBinding = SystemInformationKeypadTemperatureRowBinding.inflate(((Activity)getContext()).getLayoutInflater(),
                        parent, false);
                Intrinsics.checkNotNullExpressionValue(rowBinding,"inflate((context as Acti…tInflater, parent, false)");
                keypadRowBindings.add(rowBinding);
            }
        }
        // An empty list skips both row branches and falls through to super.getView.
        if (keypads.size() > 0 && position <= keypads.size()) {
            if (position == 0) {
                if (site != null) {
                    if (panelRowBinding == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("panelRowBinding");
                    }
                    panelRowBinding.version.setText(site.getFirmwareVersionDisplay());
                    panelRowBinding.dateTime.setText(site.getDatetime());
                }
                if (panelRowBinding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("panelRowBinding");
                }
                RelativeLayout mainLayout = panelRowBinding.getRoot();
                Intrinsics.checkNotNullExpressionValue(mainLayout, "panelRowBinding.root");
                return mainLayout;
            } else {
                // Inflates a binding when the list holds fewer than position entries. For example,
                // position 3 with two bindings adds a third, so that index 2 exists.
                if (keypadRowBindings.size() == 0 || keypadRowBindings.size() < position) {
                    // This a new view we inflate the new layout
                    SystemInformationKeypadTemperatureRowBinding rowBinding = SystemInformationKeypadTemperatureRowBinding.inflate(((Activity)getContext()).getLayoutInflater(),
                            parent, false);
                    Intrinsics.checkNotNullExpressionValue(rowBinding,"inflate((context as Acti…tInflater, parent, false)");
                    keypadRowBindings.add(rowBinding);
                }
                // If something else try to display keypad information
                if (keypadRowBindings.size() >= position) {
                    // Only the first keypad row has its section header made visible; other rows
                    // keep the layout's own setting.
                    if (position == 1) {
                        keypadRowBindings.get(position - 1).keypadSectionHeader.setVisibility(View.VISIBLE);
                    }
                    keypadRowBindings.get(position - 1).keypadName.setText(keypads.get(position - 1).getKeypadName());
                    // Locale.ENGLISH keeps the digits ASCII: a temperature of 23 gives "23°C".
                    String temperatureText = String.format(Locale.ENGLISH,
                        "%d\u00B0C", keypads.get(position - 1).getTemperature());
                    Intrinsics.checkNotNullExpressionValue(temperatureText, "format(locale, format, *args)");
                    keypadRowBindings.get(position - 1).keypadTemperature.setText(temperatureText);
                    RelativeLayout mainLayout = keypadRowBindings.get(position - 1).getRoot();
                    Intrinsics.checkNotNullExpressionValue(mainLayout, "keypadRowBindings[position - 1].root");

                    return mainLayout;
                }
            }
        }

        // The fallback path, reached when the list is empty or no stored binding covers the
        // position.
        View view = super.getView(position, convertView, parent);
        Intrinsics.checkNotNullExpressionValue(view, "super.getView(position, convertView, parent)");
        return view;
    }
}
