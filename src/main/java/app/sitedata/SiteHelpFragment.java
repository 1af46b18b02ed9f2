/*
 * Shows a help page in a WebView. When the fragment is attached to a SitesHome, it marks the
 * host's navigation item from its arguments as selected and replaces the host's action bar with a
 * custom view titled with the help section name. newInstance stores the section number, onAttach
 * reads it back, and onCreateView loads the page and sets up the bar.
 */
package app.sitedata;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import au.com.caltezo.ifob_control.SitesHome;
import au.com.caltezo.ifobcontrol.R;

public class SiteHelpFragment extends Fragment
{

    /*
    * newInstance creates a new instance of this fragment
    */
    public static SiteHelpFragment newInstance() {
        SiteHelpFragment fragment = new SiteHelpFragment();
        Bundle args = new Bundle();
        // onAttach reads this value back and passes it to selectNavigationItem.
        args.putInt("section_number", 8);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts other than SitesHome skip the navigation selection.
        if (context instanceof SitesHome) {
            SitesHome sitesHome = (SitesHome) context;
            // Arguments are null when the fragment was not made through newInstance; in that case
            // no item is selected.
            if (getArguments() != null)
                sitesHome.selectNavigationItem(getArguments().getInt("section_number"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_site_help_activity,
                container, false);
        WebView webView = rootView.findViewById(R.id.webView);
        // The page address comes from a string resource.
        webView.loadUrl(getString(R.string.url_myalarm_help));
        // getActivity is null when the fragment is not attached, and then the action bar setup is
        // skipped.
        Activity activity = getActivity();
        if (null != activity) {
            // onCreateView requires a SitesHome host, because the next statement casts the
            // activity to it without a check.
            View view = activity.getLayoutInflater().inflate(R.layout.action_bar_site_settings, container, false);
            //Get the action bar of the SitesHome activity
            ActionBar actionBar = ((SitesHome) activity).getSupportActionBar();
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START | Gravity.CENTER_VERTICAL);
            if (null != actionBar) {

                actionBar.setCustomView(view, layoutParams);
                //Set the display options on the action bar
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

                // The cast assumes that the custom view's parent is a Toolbar once setCustomView
                // has run.
                Toolbar parent = (Toolbar) view.getParent();
                // Zero insets let the custom view start at the toolbar's edge.
                parent.setContentInsetsRelative(0, 0);

                TextView pageName = actionBar.getCustomView().findViewById(R.id.pageName);
                pageName.setText(getActivity().getApplicationContext().getString(R.string.title_section_site_help));
                //Pad the pageName view on the right by 48dp
                float scale = getResources().getDisplayMetrics().density;
                // Converts 48dp to pixels and rounds: at density 2.0 this is 48 × 2 + 0.5 = 96.5,
                // which truncates to 96.
                int pageNamePadding = (int) (48 * scale + 0.5f);
                actionBar.getCustomView().findViewById(R.id.pageName).setPadding(0, 0, pageNamePadding, 0);

                // An elevation of zero removes the action bar's shadow.
                actionBar.setElevation(0);
            }
            //Refresh the options menu.
            getActivity().invalidateOptionsMenu();
        }
        return rootView;
    }
}
