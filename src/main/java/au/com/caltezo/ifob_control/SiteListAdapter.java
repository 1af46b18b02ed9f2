/*
 * Shows stored sites as list rows followed by null marker rows for the app description, new-site
 * setup or installer info, and help. The constructor appends these markers to the caller's list
 * and keeps that same list. getView tells a marker apart by its distance from the end of the list,
 * and binds real sites through a cached ViewHolder. Marker clicks and the shortcut check use the
 * activity given to setActivity, which must be a SitesHome and be set before rows render or are
 * clicked. The row whose site id equals selectedSiteId is kept in place but drawn invisible.
 */
package au.com.caltezo.ifob_control;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.com.caltezo.ifobcontrol.R;

import com.daimajia.swipe.SwipeLayout;

import java.util.ArrayList;
import java.util.HashMap;

import app.sitedata.SyncEntry;

/**
 * List adapter for showing a list of sites.
 */
class SiteListAdapter extends ArrayAdapter<SyncEntry> {
    /**
     * Must be an Activity, because getView casts it to inflate rows.
     */
    private final Context context;
    /**
     * Layout used only for real site rows; marker rows use fixed layouts.
     */
    private final int itemLayoutId;
    /**
     * The caller's own list with the markers appended, also the backing list passed to
     * ArrayAdapter.
     */
    private ArrayList<SyncEntry> sites;
    /**
     * Maps each entry to its index. All null markers share the one null key, so only the last
     * null's index is kept there.
     */
    private final HashMap<SyncEntry, Integer> positionBySite = new HashMap<>();
    /**
     * Stays null until setActivity is called; click handlers cast it to SitesHome.
     */
    private Activity activity;
    /**
     * Defaults to 0; the site row with this id is hidden.
     */
    private int selectedSiteId;
    /**
     * True when the caller's list was non-empty; it decides which marker layout can appear at the
     * second-to-last position.
     */
    private final boolean hasInstallerInfo;


    /**
     * Item view holder. Used for performance optimization.
     */
    static class ViewHolder {
        TextView nameLabel;
        Button siteButton;
        Button messagesButton;
        ImageButton connectButton;
        ImageButton shortcutsButton;
        /**
         * Id of the site last bound to this row, compared against selectedSiteId to decide
         * visibility.
         */
        Long siteId;
        SwipeLayout swipeLayout;
        RelativeLayout messageMarker;
        RelativeLayout alarmMarker;
    }

    /**
     * Constructor
     * <p>
     * Note: Be careful here, this ArrayList is not a copy, this is the real thing! Use this wisely.
     * You should not alter the list or the objects/values contained in the list in anyway.
     *
     * @param context     Hosting activity
     * @param itemLayoutId Id of the layout for displaying an item in the list.
     * @param sites       The list of sites.
     */
    SiteListAdapter(Context context, int itemLayoutId, ArrayList<SyncEntry> sites) {
        // The same list goes to ArrayAdapter, so getCount and getItem include the markers appended
        // below.
        super(context, itemLayoutId, sites);
        this.itemLayoutId = itemLayoutId;
        this.context = context;
        // Empty input becomes [null, null, null]: position 0 is the description, 1 is setup new
        // site, 2 is help.
        if (sites.size() == 0) {
            sites.add(null); // marker for the app description
            sites.add(null); // marker for setting up a new site
            hasInstallerInfo = false;
        } else {
            hasInstallerInfo = true;
        }
        // Help is always the last entry; with two sites the list becomes [A, B, null], and only
        // position 2 is a marker.
        sites.add(null);  // marker to indicate Help
        if (this.sites != null) {
            this.sites.clear();
        }
        this.sites = sites;
        positionBySite.clear();
        // If a site appears twice, its key ends up holding the later index.
        for (int i = 0; i < sites.size(); i++) {
            positionBySite.put(sites.get(i), i);
        }
    }

    /**
     * Reads the stored sites afresh instead of this adapter's list, and uses the first registered
     * one, as the home list does for this row. Nothing happens when there is none.
     */
    private void onInstallerInfoClick(View view) {
        // Requires setActivity to have been called. The loaded sites are copied into a new list
        // before they are walked.
        ArrayList<SyncEntry> sites = new ArrayList<>(SiteRepository.Companion.getSitesOrderedByPanel(activity.getApplicationContext()));
        // this is just a single site now
        if (sites.size() < 1) {
            return;
        }
        SyncEntry site = sites.get(0);
        // Stops at the first registered site. For example, with device indices [31, 5, 7] it
        // settles on the second site.
        for (int i = 1; i < sites.size() && site.getDeviceIndex() == RegistrationStatus.NOT_REGISTERED.getCode(); i++) {
            site = sites.get(i);
        }
        // If every site is unregistered, the loop ends on the last one, fails this test and
        // nothing is shown.
        if (site.getDeviceIndex() != RegistrationStatus.NOT_REGISTERED.getCode()) {
            ((SitesHome) activity).showInstallerInfoFor(site);
        }

    }

    /**
     * Needs the hosting activity to be a SitesHome; any other type fails the cast.
     */
    private void onSetupNewSiteClick(View view) {
        ((SitesHome)activity).addNewSite();
    }

    private void onHelpClick(View view) {
        ((SitesHome)activity).showHelp();
    }

    /*
     * Sets the Activity that hosts this adapter.
     */
    public void setActivity(Activity activity) {
        // Needed before any site with shortcuts is drawn or any marker button is clicked, since
        // both paths read this activity.
        this.activity = activity;
    }

    /**
     * Example for [A, B, null]: position 1 returns 1 from the map, position 2 returns 2 directly,
     * and position 5 returns -1.
     */
    @Override
    public long getItemId(int position) {
        // Any position outside the list gives -1.
        if (position <0 || position  >= sites.size()) {
            return -1;
        }
        SyncEntry site = getItem(position);
        // The id is the stored list index. A null marker, which all share one map key, gets its
        // own position.
        return site == null ? position : positionBySite.get(site);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        LayoutInflater inflater;

        // check special case first
        if (sites.get(position) == null) {
            inflater = ((Activity) context).getLayoutInflater();

            // go to the row for the app description.
            if (position == sites.size() - 3 && !hasInstallerInfo) {
                return inflater.inflate(context.getResources().getLayout(R.layout.site_home_app_description), parent, false);
            }

            // go to the row for installer info.
            if (position == sites.size() - 2 && hasInstallerInfo) {
                View installerInfoRow = inflater.inflate(context.getResources().getLayout(R.layout.site_home_installer_info), parent, false);
                installerInfoRow.findViewById(R.id.installerInfoButton).setOnClickListener(this::onInstallerInfoClick);
                return installerInfoRow;
            }

            if (position == sites.size() - 2 && !hasInstallerInfo) {
                View setupNewSiteRow = inflater.inflate(context.getResources().getLayout(R.layout.site_home_setup_new_site), parent, false);
                setupNewSiteRow.findViewById(R.id.setupNewSiteButton).setOnClickListener(this::onSetupNewSiteClick);
                return setupNewSiteRow;
            }

            // The last null is always Help, whichever other markers exist.
            if (position == sites.size() - 1) {
                View helpRow = inflater.inflate(context.getResources().getLayout(R.layout.site_home_help), parent, false);
                helpRow.findViewById(R.id.helpButton).setOnClickListener(this::onHelpClick);
                TextView versionNameTextView = helpRow.findViewById(R.id.poweredByMyAlarmText);
                if (versionNameTextView != null) {
                    // Fills the version name into the footer text; any lookup failure leaves the
                    // layout's own text as it is.
                    PackageManager packageManager = context.getPackageManager();
                    if (packageManager != null) {
                        PackageInfo packageInfo;
                        try {
                            packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
                            String versionName = packageInfo.versionName;
                            versionNameTextView.setText(context.getString(R.string.powered_by_myalarm, versionName));
                        } catch (PackageManager.NameNotFoundException e) {
                            // do nothing
                        }
                    }
                }
                return helpRow;
            }

            // A null marker at any other position gets the recycled view back unchanged.
            return convertView;
        }

        if (convertView == null) {
            // get new view instance
            convertView = ((Activity) context).getLayoutInflater().inflate(itemLayoutId, parent, false);

            // bind elements to objects
            vh = new ViewHolder();
            vh.nameLabel = convertView.findViewById(R.id.siteNameLabel);
            vh.siteButton = convertView.findViewById(R.id.siteButton);
            vh.messagesButton = convertView.findViewById(R.id.messagesLabel);
            vh.connectButton = convertView.findViewById(R.id.connectSiteButton);
            vh.shortcutsButton = convertView.findViewById(R.id.siteShortcutsButton);
            vh.messageMarker = convertView.findViewById(R.id.messageMarker);
            vh.alarmMarker = convertView.findViewById(R.id.alarmMessageMarker);
            SwipeLayout swipeLayout = convertView.findViewById(R.id.swipe);
            // The swipe container is optional in the item layout; when present, its bottom view is
            // revealed by dragging from the left edge.
            if (swipeLayout != null) {
                vh.swipeLayout = swipeLayout;
                swipeLayout.addDrag(SwipeLayout.DragEdge.Left, convertView.findViewById(R.id.bottomView));
            }

            // cache
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
            // A recycled view without a ViewHolder tag, such as a marker row inflated above,
            // cannot be reused and is replaced by a fresh site row.
            if (vh == null) {
                // get new view instance
                convertView = ((Activity) context).getLayoutInflater().inflate(itemLayoutId, parent, false);

                // bind elements to objects
                vh = new ViewHolder();
                vh.nameLabel = convertView.findViewById(R.id.siteNameLabel);
                vh.siteButton = convertView.findViewById(R.id.siteButton);
                vh.messagesButton = convertView.findViewById(R.id.messagesLabel);
                vh.connectButton = convertView.findViewById(R.id.connectSiteButton);
                vh.shortcutsButton = convertView.findViewById(R.id.siteShortcutsButton);
                vh.messageMarker = convertView.findViewById(R.id.messageMarker);
                vh.alarmMarker = convertView.findViewById(R.id.alarmMessageMarker);
                SwipeLayout swipeLayout = convertView.findViewById(R.id.swipe);
                if (swipeLayout != null) {
                    vh.swipeLayout = swipeLayout;
                    swipeLayout.addDrag(SwipeLayout.DragEdge.Left, convertView.findViewById(R.id.bottomView));
                }

                // cached
                convertView.setTag(vh);
            }
        }

        if (this.sites.get(position) != null) {
            // apply data to the view
            vh.siteId = this.sites.get(position).getId();
            vh.nameLabel.setText(this.sites.get(position).getSiteName());

            // Every branch sets both markers and the button background, because a recycled row
            // would otherwise keep the previous site's state. If either flag is null, both markers
            // are hidden.
            if (this.sites.get(position).getHasNewMessages() == null || this.sites.get(position).getHasAlarmMessage() == null) {
                vh.alarmMarker.setVisibility(View.INVISIBLE);
                vh.messageMarker.setVisibility(View.INVISIBLE);
                if (vh.messagesButton != null) {
                    vh.messagesButton.setBackgroundResource(R.drawable.custom_blue_button);
                }
            } else {
                // An alarm takes precedence over new messages: when both are true, only the alarm
                // marker shows and the button turns red.
                if (this.sites.get(position).getHasAlarmMessage()) {
                    vh.alarmMarker.setVisibility(View.VISIBLE);
                    vh.messageMarker.setVisibility(View.INVISIBLE);
                    if (vh.messagesButton != null) {
                        vh.messagesButton.setBackgroundResource(R.drawable.custom_red_button);
                    }
                } else if (this.sites.get(position).getHasNewMessages()) {
                    vh.alarmMarker.setVisibility(View.INVISIBLE);
                    vh.messageMarker.setVisibility(View.VISIBLE);
                    if (vh.messagesButton != null) {
                        vh.messagesButton.setBackgroundResource(R.drawable.custom_blue_button);
                    }
                } else {
                    vh.alarmMarker.setVisibility(View.INVISIBLE);
                    vh.messageMarker.setVisibility(View.INVISIBLE);
                    if (vh.messagesButton != null) {
                        vh.messagesButton.setBackgroundResource(R.drawable.custom_blue_button);
                    }
                }
            }

            // The shortcut layout is applied only when the item layout has a site button. In that
            // case the connect and shortcuts buttons are used without null checks, so they must
            // exist too.
            if (vh.siteButton != null) {
                // Shortcuts replace the single site button only when the site enables them and at
                // least one shortcut is stored for its id; this needs the activity already set.
                if ((this.sites.get(position).getSiteShortcuts()) &&
                        (ShortcutHelper.Companion.getShortcutCount(
                                activity.getApplicationContext(), this.sites.get(position).getId()) > 0)) {
                    vh.siteButton.setVisibility(View.GONE);
                    vh.connectButton.setVisibility(View.VISIBLE);
                    vh.shortcutsButton.setVisibility(View.VISIBLE);
                } else {
                    vh.siteButton.setVisibility(View.VISIBLE);
                    vh.connectButton.setVisibility(View.GONE);
                    vh.shortcutsButton.setVisibility(View.GONE);
                }

                // A device index equal to the not-registered code (31) shows the register label
                // and blocks swiping. Any other value shows connect and allows swiping.
                if (this.sites.get(position).getDeviceIndex() == RegistrationStatus.NOT_REGISTERED.getCode()) {
                    // site has not been registered
                    vh.siteButton.setText(context.getResources().getString(R.string.site_button_text_register));
                    // disable swipe behaviour
                    if (vh.swipeLayout != null) {
                        vh.swipeLayout.setSwipeEnabled(false);
                    }
                } else {
                    vh.siteButton.setText(context.getResources().getString(R.string.site_button_text_connect));
                    // enable swipe behaviour
                    if (vh.swipeLayout != null) {
                        vh.swipeLayout.setSwipeEnabled(true);
                    }
                }
            }

            // siteId is unboxed for this comparison. INVISIBLE, unlike GONE, keeps the row's space
            // so the other rows do not shift.
            if (vh.siteId != selectedSiteId) {
                convertView.setVisibility(View.VISIBLE);
            } else {
                // Hide the view of the selected site.
                convertView.setVisibility(View.INVISIBLE);
            }
        }
        return convertView;
    }

    /**
     * Has no effect until the next getView call, since nothing here triggers a redraw.
     */
    void setSelectedSiteId(int selectedSiteId) {
        this.selectedSiteId = selectedSiteId;
    }

    /**
     * The ids are list indices taken from positionBySite.
     */
    @Override
    public boolean hasStableIds() {
        // The id of a site entry stays the same as long as the list is not changed; null markers
        // use their position.
        return true;
    }
}
