/*
 * Binds each security-panel area to a list row with arm, part-arm, disarm and status indicators,
 * and turns touches on those rows into panel commands. Touch handlers run on the UI thread and ask
 * for a yes/no confirmation when the site requires one. resetExecutor then replaces the
 * single-thread executor and a worker is submitted: it shows a progress dialog through
 * runOnUiThread, calls the PanelController singleton, removes its tag from pendingOps and posts a
 * callback that redraws the list and plays a sound or shows an attention dialog. The first row
 * also carries a panic button and up to eight door or output shortcut buttons, whose requests use
 * the same executor and finish in updateShortcutButton. setActivity with a SitesHome and setSite
 * must come before rows are touched.
 */
package au.com.caltezo.ifob_control;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import au.com.caltezo.ifobcontrol.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import app.sitedata.Area;
import app.sitedata.Door;
import app.sitedata.Output;
import app.sitedata.Shortcut;
import app.sitedata.SyncEntry;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

/**
 * Rows are disabled as list items (isEnabled returns false), so all interaction goes through
 * listeners attached to child views during getView. The executor, the busy flags and the shortcut
 * progress dialog are shared by all rows, so only one row's command is tracked at a time.
 */
class AreaAdapter extends ArrayAdapter<Area> {
    /**
     * Six layout kinds: the part flags crossed with whether the row is at position 0. areaViewType
     * picks the kind and areaLayoutId maps it to a layout. The kind is stored in each holder so
     * getView can detect a recycled view of another kind, because ArrayAdapter reports a single
     * view type unless getViewTypeCount and getItemViewType are overridden, and here they are not.
     */
    private static final int NO_PART_VIEW_TYPE = 1;
    private static final int ONE_PART_VIEW_TYPE = 2;
    private static final int TWO_PART_VIEW_TYPE = 3;
    private static final int NO_PART_WITH_PANIC_VIEW_TYPE = 4;
    private static final int ONE_PART_WITH_PANIC_VIEW_TYPE = 5;
    private static final int TWO_PART_WITH_PANIC_VIEW_TYPE = 6;

    /**
     * Tags pushed onto pendingOps when a command is submitted and taken off by its worker once the
     * panel call and refresh are done. Panic and arm-all both use ARM_OP, and disarm-all shares
     * DISARM_OP with single-area disarm, so a tag tells the kind of command but not which area it
     * was for.
     */
    private static final byte ARM_OP = 2;
    private static final byte ARM_PART_1_OP = 3;
    private static final byte ARM_PART_2_OP = 4;
    private static final byte DISARM_OP = 5;

    /**
     * Expected to be an Activity: inflateAreaView casts it to get a LayoutInflater, and the sound
     * players and string lookups use it directly.
     */
    private final Context context;
    /**
     * The same list handed to the super constructor. getView reads it by position, and
     * onArmAllDone and onDisarmAllDone scan it to decide whether every area reached the target
     * state.
     */
    private final ArrayList<Area> areas;
    /**
     * Fetched from PanelController.getInstance() by each worker just before its panel call, so it
     * is only assigned once a command or shortcut request has run; release sets it back to null.
     */
    private PanelController panelController;
    /**
     * Read on every bind of a row, so a change made through setTroubleButtonsVisible shows on rows
     * as they are next bound.
     */
    private boolean troubleButtonsVisible;
    /**
     * One shared dialog for door and output shortcut requests, created at click time and dismissed
     * and cleared in updateShortcutButton. Area commands do not use it; they create their own
     * dialog per call and hand it to the worker.
     */
    private ProgressDialog progressDialog;
    /**
     * Must be a SitesHome: dialog themes come from it, the trouble button calls its showTroubles,
     * workers post to its UI thread, and the add-shortcut panel is looked up in its layout.
     */
    private Activity activity;
    /**
     * Supplies the area list used for index checks, the confirm-state-change and audio settings,
     * the panic options and the shortcut list.
     */
    private SyncEntry site;
    /**
     * One worker thread for both area commands and shortcut requests, so submitted jobs run one at
     * a time in submission order. resetExecutor swaps it for a fresh one before each area command;
     * release shuts it down and sets it to null, after which the submit helpers, which check for
     * null, queue nothing.
     */
    ExecutorService executor;
    /**
     * Row whose arm or disarm button is currently held: set on ACTION_DOWN and cleared on release
     * or cancel. The long-press runnables read it to draw the chosen state at once, and the
     * immediate single-area path reads it for the area index.
     */
    private AreaViewHolder touchedHolder;
    /**
     * Written on the executor thread when a worker starts and on the UI thread when its completion
     * callback ends; isAreaCommandIdle reports its inverse.
     */
    private boolean areaCommandRunning;
    /**
     * True from the moment a door or output shortcut request is started on the UI thread until
     * updateShortcutButton runs. While it is set, bindShortcut leaves output buttons' selection
     * alone so a redraw does not undo the look chosen at click time.
     */
    private boolean ioPending;
    /**
     * True while the panic button is held and also cleared by onPanicDone; together with
     * panicHolder it keeps the panic button drawn selected across redraws.
     */
    private boolean panicPressed;
    /**
     * Holder of the row whose panic button is held. onPanicLongPress reads its area index, and a
     * null value means the touch already ended.
     */
    private AreaViewHolder panicHolder;
    /**
     * Holds the most recent feedback sound player; each player is released by its own completion
     * listener.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Set by the arm-all or disarm-all long-press runnable so the following ACTION_UP does not
     * also send a single-area command; each ACTION_DOWN resets it.
     */
    private boolean longPressFired;
    /**
     * Package-visible queue of tags for submitted area commands whose worker has not yet passed
     * its panel call. A LinkedBlockingQueue lets the UI thread add while the executor thread
     * removes.
     */
    final LinkedBlockingQueue<Byte> pendingOps;

    AreaAdapter(Context context, ArrayList<Area> areas) {
        // The layout passed to the superclass only matters to ArrayAdapter's own getView, which is
        // overridden here; rows get their layout from areaLayoutId.
        super(context, R.layout.two_part_area, areas);
        this.context = context;
        this.areas = areas;
        this.executor = Executors.newSingleThreadExecutor();
        this.pendingOps = new LinkedBlockingQueue<>();
    }

    /**
     * Stops the executor, interrupting a running worker and dropping any queued ones, and drops
     * the panel controller reference. Afterwards the submit helpers see a null executor and queue
     * nothing.
     */
    void release() {
        this.executor.shutdownNow();
        this.executor = null;
        this.panelController = null;
    }

    /**
     * areaCommandRunning is true from when an area or panic worker starts until its UI-thread
     * completion callback has finished.
     */
    boolean isAreaCommandIdle() {
        // Also true before any command has run, because the flag starts false.
        return !this.areaCommandRunning;
    }

    boolean isIoIdle() {
        // ioPending is raised when a door or output shortcut request starts and cleared in
        // updateShortcutButton once the result has reached the UI thread.
        return !this.ioPending;
    }

    /**
     * Reuses convertView only when its holder's view type matches this row's kind, otherwise
     * inflates a fresh layout. It then refreshes the alarm and zone indicators, the trouble
     * button, the name, the arm, part and disarm selection and, for the first row with a site, the
     * panic and shortcut buttons, and finally binds the touch listeners. Listeners are set again
     * on every bind because a recycled view may last have shown another area.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Area area = areas.get(position);
        int viewType = areaViewType(area, position);
        if (convertView != null) {
            // First make sure it's the right type - ie part 1, part 2 or both.  We have
            // different layouts for each type.
            AreaViewHolder viewHolder = (AreaViewHolder) convertView.getTag();
            if (viewHolder != null) {
                // Dropping a mismatched view makes the next step inflate the right layout; a view
                // without a holder passes through and is dealt with below.
                if (viewHolder.viewType != viewType) convertView = null;
            }
        }
        if (convertView == null) convertView = inflateAreaView(parent, area, viewType);
        AreaViewHolder viewHolder = (AreaViewHolder) convertView.getTag();
        // A view without a holder cannot be bound, so it is hidden and a blank View is returned in
        // its place.
        if (viewHolder == null) {
            convertView.setVisibility(GONE);
            return new View(context);
        }
        // An area that is not in use gets its row back as inflated or recycled, with no
        // indicators, name or listeners refreshed, so a recycled view keeps whatever it last
        // showed.
        if (!area.getInUse()) return convertView;
        if (area.getInAlarm()) {
            // Animations are kept on the holder so repeated binds during an alarm leave the
            // running blink alone instead of restarting it; only the first bind that sees the
            // alarm starts the fast blink.
            if (viewHolder.inAlarmAnimation == null) {
                viewHolder.inAlarmAnimation =
                        AnimationUtils.loadAnimation(getContext(), R.anim.fast_blink);
                viewHolder.inAlarmIndicator.startAnimation(viewHolder.inAlarmAnimation);
            }
        } else {
            // When flashing stops, the animation is cleared before the indicator's visibility is
            // decided from the alarm memory.
            if (viewHolder.inAlarmAnimation != null) {
                viewHolder.inAlarmIndicator.clearAnimation();
                viewHolder.inAlarmAnimation = null;
            }
            // With the blink stopped, alarm memory keeps the indicator shown steadily. INVISIBLE
            // rather than GONE keeps the indicator's space in the row.
            if (area.getAlarmMemory()) {
                viewHolder.inAlarmIndicator.setVisibility(VISIBLE);
            } else {
                viewHolder.inAlarmIndicator.setVisibility(INVISIBLE);
            }
        }
        // If we have alarm or trouble, show flashing.
        if (area.getZonesNotReady() != 0 || area.getZonesInSensorWatch() != 0) {
            // Slow blink while any zone is not ready or in sensor watch, for example 1 not-ready
            // zone and 0 in sensor watch. When both counts are 0 the blink is cleared and the
            // indicator is shown steadily.
            if (viewHolder.zonesAnimation == null) {
                viewHolder.zonesAnimation =
                        AnimationUtils.loadAnimation(getContext(), R.anim.slow_blink);
                viewHolder.zonesOkIndicator.startAnimation(viewHolder.zonesAnimation);
            }
        } else {
            if (viewHolder.zonesAnimation != null) {
                viewHolder.zonesOkIndicator.clearAnimation();
                viewHolder.zonesAnimation = null;
            }
            viewHolder.zonesOkIndicator.setVisibility(VISIBLE);
        }

        // The click listener is set only when the button is shown; an invisible button receives no
        // clicks.
        if (troubleButtonsVisible) {
            viewHolder.troubleButton.setVisibility(VISIBLE);
            viewHolder.troubleButton.setOnClickListener(this::onTroubleClick);
        } else {
            viewHolder.troubleButton.setVisibility(INVISIBLE);
        }

        // Refreshed from the bound area because a recycled holder may carry an earlier row's ID.
        // The touch handlers use it as the index into the site's area list and, plus one, as the
        // panel area number.
        viewHolder.areaIndex = area.getAreaID();

        viewHolder.areaName.setText(area.getAreaName());

        // Long press on area name pops up chooser for adding shortcuts
        viewHolder.areaName.setOnLongClickListener(v -> onAreaLongClick(area, v));

        // Only the three first-row layouts have a panic button; other holders leave it null.
        if (viewHolder.panicButton != null) {
            // Show selected if the area indicates panic active or we're pressing the
            // button.  Panic press deselection is controlled in onPanicTouch.
            if (panicHolder != null || panicPressed) {
                // Pressing the button
                viewHolder.panicButton.setSelected(true);
            } else {
                // State derived from the area
                if (area.getPanicAlarm())
                    viewHolder.panicButton.setSelected(true);
                else
                    viewHolder.panicButton.setSelected(false);
            }
        }

        // One branch per known state, selecting the matching button and clearing the rest. A state
        // matching none of the four codes leaves all buttons as they were last drawn.
        int areaState = area.getAreaState();
        if (areaState == PanelState.ARMED_ALL_ON.getCode()) {
            viewHolder.armButton.setSelected(true);
            if (area.getPart1Programmed() && viewHolder.partOneArmButton != null) {
                viewHolder.partOneArmButton.setSelected(false);
                if (area.getPart2Programmed() && viewHolder.partTwoArmButton != null)
                    viewHolder.partTwoArmButton.setSelected(false);
            }
            viewHolder.disarmButton.setSelected(false);
        } else if (areaState == PanelState.ARMED_PART_1_ON.getCode()) {
            viewHolder.armButton.setSelected(false);
            if (viewHolder.partOneArmButton != null) {
                viewHolder.partOneArmButton.setSelected(true);
                if (viewHolder.partTwoArmButton != null && area.getPart2Programmed())
                    viewHolder.partTwoArmButton.setSelected(false);
            }
            viewHolder.disarmButton.setSelected(false);
        } else if (areaState == PanelState.ARMED_PART_2_ON.getCode()) {
            viewHolder.armButton.setSelected(false);
            if (viewHolder.partOneArmButton != null)
                viewHolder.partOneArmButton.setSelected(false);
            if (viewHolder.partTwoArmButton != null)
                viewHolder.partTwoArmButton.setSelected(true);
            viewHolder.disarmButton.setSelected(false);
        } else if (areaState == PanelState.DISARMED.getCode()) {
            viewHolder.armButton.setSelected(false);
            if (area.getPart1Programmed() && viewHolder.partOneArmButton != null) {
                viewHolder.partOneArmButton.setSelected(false);
                if (area.getPart2Programmed() && viewHolder.partTwoArmButton != null)
                    viewHolder.partTwoArmButton.setSelected(false);
            }
            viewHolder.disarmButton.setSelected(true);
        }

        // Area 0 gets the panic button and the shortcut buttons
        if (position == 0 && site != null) {

            // Shortcut buttons are rebuilt on every bind of the first row, so changes to the
            // site's shortcut list show after the next redraw.
            bindShortcutButtons(viewHolder);

            // The panic button shows only when the site enables panic; otherwise it is removed
            // from the row's layout with GONE.
            if (site.getPanicEnabled()) {
                if (viewHolder.panicButton != null) {
                    viewHolder.panicButton.setVisibility(VISIBLE);
                    // Same selection rule as above, applied again now that the button has been
                    // made visible.
                    if (panicHolder != null || panicPressed) {
                        // Currently being pressed
                        viewHolder.panicButton.setSelected(true);
                    } else {
                        // Derive it from the area
                        if (area.getPanicAlarm())
                            viewHolder.panicButton.setSelected(true);
                        else
                            viewHolder.panicButton.setSelected(false);
                    }
                    // Handle a long press to send a panic alarm
                    final Runnable longPressed = this::onPanicLongPress;
                    // A new Handler per bind, created on the UI thread so its delayed runnable
                    // also runs there. The listener captures this handler so ACTION_UP can remove
                    // the exact runnable that ACTION_DOWN posted.
                    Handler panicLongPressHandler = new Handler();
                    viewHolder.panicButton.setOnTouchListener((v, event) -> onPanicTouch(panicLongPressHandler, longPressed, v, event));
                }
            } else {
                if (viewHolder.panicButton != null)
                    viewHolder.panicButton.setVisibility(GONE);
            }
        }

        // Arm, part and disarm listeners are set on every row, including unused rows' layouts only
        // when they get this far.
        bindTouchListeners(viewHolder);

        return convertView;
    }

    /**
     * Every row is disabled as a list item, so the list never reports row clicks or draws row
     * selection; the buttons inside a row still handle their own touches.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    /**
     * With no site, the first row shows no panic or shortcut buttons and most touch actions return
     * without doing anything.
     */
    public void setSite(SyncEntry site) {
        this.site = site;
    }

    /**
     * The activity is cast to SitesHome wherever a dialog is built, so it must be one.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Only updates the flag; rows follow when they are next bound.
     */
    void setTroubleButtonsVisible(boolean troubleButtonsVisible) {
        this.troubleButtonsVisible = troubleButtonsVisible;
    }

    /**
     * Cached child views and per-row state for one inflated layout, kept as the root view's tag.
     * Fields for views absent from that layout kind stay null, which getView, bindTouchListeners
     * and bindShortcut test before use.
     */
    static class AreaViewHolder {
        ImageView inAlarmIndicator;
        ImageButton troubleButton;
        ImageView zonesOkIndicator;
        TextView areaName;
        OverriddenClickImageButton armButton;
        ImageButton partOneArmButton;
        ImageButton partTwoArmButton;
        OverriddenClickImageButton disarmButton;

        /**
         * Running blink animations; null means not flashing. getView uses them to know whether a
         * blink is already started or must be cleared.
         */
        Animation inAlarmAnimation;
        Animation zonesAnimation;

        /**
         * Area ID of the row last bound, used as a zero-based index into the site's areas by the
         * touch handlers.
         */
        int areaIndex;
        /**
         * The layout kind this holder was built for, compared in getView before a recycled view is
         * reused.
         */
        int viewType;

        OverriddenClickImageButton panicButton;

        /**
         * Eight fixed slots filled in order by bindShortcutButtons; the button, holder and alarm
         * indicator with the same number belong to one slot.
         */
        Button shortcut1Button;
        Button shortcut2Button;
        Button shortcut3Button;
        Button shortcut4Button;
        Button shortcut5Button;
        Button shortcut6Button;
        Button shortcut7Button;
        Button shortcut8Button;

        RelativeLayout shortcut1Holder;
        RelativeLayout shortcut2Holder;
        RelativeLayout shortcut3Holder;
        RelativeLayout shortcut4Holder;
        RelativeLayout shortcut5Holder;
        RelativeLayout shortcut6Holder;
        RelativeLayout shortcut7Holder;
        RelativeLayout shortcut8Holder;

        ImageView shortcut1InAlarm;
        ImageView shortcut2InAlarm;
        ImageView shortcut3InAlarm;
        ImageView shortcut4InAlarm;
        ImageView shortcut5InAlarm;
        ImageView shortcut6InAlarm;
        ImageView shortcut7InAlarm;
        ImageView shortcut8InAlarm;
    }

    /**
     * Picks one of six layouts from the part flags and whether this is the first row. For example,
     * an area with part one and part two at position 0 gives TWO_PART_WITH_PANIC_VIEW_TYPE (6), and at
     * any other position TWO_PART_VIEW_TYPE (3). A part-two flag without part one is ignored.
     */
    private int areaViewType(Area area, int position) {
        // Only the six constants can come out of this method, since each branch assigns one of
        // them.
        int viewType;
        if (area.getPart1Programmed()) {
            if (area.getPart2Programmed()) {
                viewType =
                        position == 0 ? TWO_PART_WITH_PANIC_VIEW_TYPE : TWO_PART_VIEW_TYPE;
            } else {
                viewType =
                        position == 0 ? ONE_PART_WITH_PANIC_VIEW_TYPE : ONE_PART_VIEW_TYPE;
            }
        } else {
            viewType = position == 0 ? NO_PART_WITH_PANIC_VIEW_TYPE : NO_PART_VIEW_TYPE;
        }
        return viewType;
    }

    // Returns 0 for an unknown view type
    private int areaLayoutId(int viewType) {
        int layoutId;

        if (viewType == ONE_PART_VIEW_TYPE) {
            layoutId = R.layout.one_part_area;
        } else if (viewType == TWO_PART_VIEW_TYPE) {
            layoutId = R.layout.two_part_area;
        } else if (viewType == NO_PART_VIEW_TYPE) {
            layoutId = R.layout.no_part_area;
        } else if (viewType == ONE_PART_WITH_PANIC_VIEW_TYPE) {
            layoutId = R.layout.one_part_area_with_panic_and_shortcuts;
        } else if (viewType == TWO_PART_WITH_PANIC_VIEW_TYPE) {
            layoutId = R.layout.two_part_area_with_panic_and_shortcuts;
        } else if (viewType == NO_PART_WITH_PANIC_VIEW_TYPE) {
            layoutId = R.layout.no_part_area_with_panic_and_shortcuts;
        } else {
            // Not reached from areaViewType, which only returns the six constants; inflateAreaView
            // treats 0 as "no layout".
            layoutId = 0;
        }

        return layoutId;
    }

    /**
     * Inflates the layout for the view type without attaching it, since the list attaches rows
     * itself, and builds a holder holding only the views that layout has: the part-one button for
     * one- and two-part kinds, the part-two button for two-part kinds, and the panic and shortcut
     * views for first-row kinds. Returns null when no layout maps to the type.
     */
    private View inflateAreaView(ViewGroup parent, Area area, int viewType) {
        // This cast needs the constructor's context to be an Activity; any other Context fails
        // here.
        LayoutInflater li = ((Activity) context).getLayoutInflater();

        int layoutId = areaLayoutId(viewType);
        View view = layoutId != 0 ? li.inflate(layoutId, parent, false) : null;

        if (view != null) {
            AreaViewHolder viewHolder = new AreaViewHolder();

            // Set here as well as on each bind so a freshly inflated holder already has an index
            // before getView reaches its own assignment.
            viewHolder.areaIndex = area.getAreaID();
            viewHolder.viewType = viewType;
            viewHolder.inAlarmIndicator = view.findViewById(R.id.areaIndicatorInAlarm);
            viewHolder.troubleButton = view.findViewById(R.id.areaIndicatorTrouble);
            viewHolder.zonesOkIndicator = view.findViewById(R.id.areaIndicatorZonesOK);
            viewHolder.areaName = view.findViewById(R.id.areaNameLabel);
            viewHolder.armButton = view.findViewById(R.id.areaArmButton);

            if (viewType == ONE_PART_VIEW_TYPE || viewType == TWO_PART_VIEW_TYPE || viewType == ONE_PART_WITH_PANIC_VIEW_TYPE || viewType == TWO_PART_WITH_PANIC_VIEW_TYPE)
                viewHolder.partOneArmButton = view.findViewById(R.id.areaPartOneArmButton);
            if (viewType == TWO_PART_VIEW_TYPE || viewType == TWO_PART_WITH_PANIC_VIEW_TYPE)
                viewHolder.partTwoArmButton = view.findViewById(R.id.areaPartTwoArmButton);
            viewHolder.disarmButton = view.findViewById(R.id.areaDisarmButton);

            // Only area 0 has the panic and shortcuts buttons
            if (viewType == NO_PART_WITH_PANIC_VIEW_TYPE || viewType == ONE_PART_WITH_PANIC_VIEW_TYPE || viewType == TWO_PART_WITH_PANIC_VIEW_TYPE) {
                viewHolder.shortcut1Button = view.findViewById(R.id.areaShortcut1Button);
                viewHolder.shortcut2Button = view.findViewById(R.id.areaShortcut2Button);
                viewHolder.shortcut3Button = view.findViewById(R.id.areaShortcut3Button);
                viewHolder.shortcut4Button = view.findViewById(R.id.areaShortcut4Button);
                viewHolder.shortcut5Button = view.findViewById(R.id.areaShortcut5Button);
                viewHolder.shortcut6Button = view.findViewById(R.id.areaShortcut6Button);
                viewHolder.shortcut7Button = view.findViewById(R.id.areaShortcut7Button);
                viewHolder.shortcut8Button = view.findViewById(R.id.areaShortcut8Button);

                viewHolder.shortcut1Holder = view.findViewById(R.id.areaShortcut1Holder);
                viewHolder.shortcut2Holder = view.findViewById(R.id.areaShortcut2Holder);
                viewHolder.shortcut3Holder = view.findViewById(R.id.areaShortcut3Holder);
                viewHolder.shortcut4Holder = view.findViewById(R.id.areaShortcut4Holder);
                viewHolder.shortcut5Holder = view.findViewById(R.id.areaShortcut5Holder);
                viewHolder.shortcut6Holder = view.findViewById(R.id.areaShortcut6Holder);
                viewHolder.shortcut7Holder = view.findViewById(R.id.areaShortcut7Holder);
                viewHolder.shortcut8Holder = view.findViewById(R.id.areaShortcut8Holder);

                viewHolder.shortcut1InAlarm = view.findViewById(R.id.areaShortcut1InAlarm);
                viewHolder.shortcut2InAlarm = view.findViewById(R.id.areaShortcut2InAlarm);
                viewHolder.shortcut3InAlarm = view.findViewById(R.id.areaShortcut3InAlarm);
                viewHolder.shortcut4InAlarm = view.findViewById(R.id.areaShortcut4InAlarm);
                viewHolder.shortcut5InAlarm = view.findViewById(R.id.areaShortcut5InAlarm);
                viewHolder.shortcut6InAlarm = view.findViewById(R.id.areaShortcut6InAlarm);
                viewHolder.shortcut7InAlarm = view.findViewById(R.id.areaShortcut7InAlarm);
                viewHolder.shortcut8InAlarm = view.findViewById(R.id.areaShortcut8InAlarm);

                viewHolder.panicButton = view.findViewById(R.id.areaPanicButton);
            }

            // The tag is how getView, recycling and the touch handlers (through the button's
            // grandparent) find the holder.
            view.setTag(viewHolder);
        }

        return view;
    }

    /**
     * Arm and disarm use raw touch listeners so a short tap and a two-second hold can do different
     * things, one area versus all areas; the part buttons only need plain clicks. Each button gets
     * its own new Handler on each bind, and its listener removes the runnable it posted on that
     * same handler.
     */
    private void bindTouchListeners(AreaViewHolder viewHolder) {
        final Runnable longPressed = this::onArmLongPress;
        Handler armLongPressHandler = new Handler();
        viewHolder.armButton.setOnTouchListener((v, event) -> onArmTouch(armLongPressHandler, longPressed, v, event));

        if (viewHolder.partOneArmButton != null) {
            // Press to single click
            viewHolder.partOneArmButton.setOnClickListener(this::onArmPart1Click);
        }
        if (viewHolder.partTwoArmButton != null) {
            // Press to single click
            viewHolder.partTwoArmButton.setOnClickListener(this::onArmPart2Click);
        }

        final Runnable longPressedDisarmAll = this::onDisarmAllLongPress;
        Handler disarmLongPressHandler = new Handler();
        viewHolder.disarmButton.setOnTouchListener((v, event) -> onDisarmTouch(disarmLongPressHandler, longPressedDisarmAll, v, event));
    }

    /**
     * The progress dialog is created here on the UI thread and handed to panicWorker, which shows
     * it later. The ARM_OP tag is added after the submit, and panicWorker removes ARM_OP when its
     * panel call is done.
     */
    private void panicAction(int index) {
        if (executor != null && !executor.isShutdown()) {
            final ProgressDialog progressDialog = new ProgressDialog(activity, ((SitesHome) activity).getDialogTheme());
            executor.submit(() -> panicWorker(progressDialog, index));
            pendingOps.add(ARM_OP);
        }
    }

    /*
     * This block will handle the PANIC button longpress to initiate panic
     *
     */
    private boolean onPanicTouch(Handler longPressHandler, Runnable longPressRunnable, View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                panicPressed = true;
                // Get the viewholder for the selected area (panic button is only on area 0)
                panicHolder = (AreaViewHolder) ((RelativeLayout) v.getParent().getParent()).getTag();
                // The runnable fires after 3000 ms only if neither ACTION_UP nor ACTION_CANCEL
                // removed it first.
                longPressHandler.postDelayed(longPressRunnable, 3000);
                break;
            case MotionEvent.ACTION_UP:
                panicPressed = false;
                panicHolder = null;
                // performClick keeps click and accessibility handling for a button driven by a
                // touch listener.
                v.performClick();
                longPressHandler.removeCallbacks(longPressRunnable);
                break;
            case MotionEvent.ACTION_CANCEL:
                panicPressed = false;
                panicHolder = null;
                longPressHandler.removeCallbacks(longPressRunnable);
                break;
        }
        return false;
    }

    /**
     * Runs on the UI thread three seconds after ACTION_DOWN while the finger is still down. It
     * draws the button selected at once, replaces the executor and starts the panic command for
     * the held row's area index. If the touch already ended, panicHolder is null and nothing
     * happens.
     */
    private void onPanicLongPress() {
        if (panicHolder != null) {
            panicHolder.panicButton.setSelected(true);

            resetExecutor();
            panicAction(panicHolder.areaIndex);
        }
    }

    /**
     * Shown only when trouble buttons are visible; the list of troubles itself comes from
     * SitesHome.
     */
    private void onTroubleClick(View v) {
        ((SitesHome) activity).showTroubles();
    }

    /**
     * The dialog is made here on the UI thread and shown by disarmAreaWorker. With the executor
     * gone or shut down neither the command nor the DISARM_OP tag is queued.
     */
    private void disarmArea(int index) {
        if (executor != null && !executor.isShutdown()) {
            final ProgressDialog progressDialog = new ProgressDialog(activity, ((SitesHome) activity).getDialogTheme());
            executor.submit(() -> disarmAreaWorker(progressDialog, index));
            pendingOps.add(DISARM_OP);
        }
    }

    /**
     * A tap disarms this row's area; a two-second hold runs onDisarmAllLongPress, which sets
     * longPressFired so the release adds nothing. On release with a site: an index outside the
     * site's area list gives an attention dialog, an area already disarmed is left alone, and
     * otherwise the disarm runs, after a yes/no dialog if the site asks for confirmation. Returns
     * false so the view's own handling continues.
     */
    private boolean onDisarmTouch(Handler longPressHandler, Runnable longPressRunnable, View v, MotionEvent event) {
        // The holder is read from the row root two levels above the button, the same lookup the
        // panic and part handlers use.
        final AreaViewHolder viewHolder = (AreaViewHolder) ((RelativeLayout) v.getParent().getParent()).getTag();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchedHolder = viewHolder;
                longPressFired = false;
                // Disarm-all fires after a two-second hold; ACTION_UP or ACTION_CANCEL before then
                // removes it.
                longPressHandler.postDelayed(longPressRunnable, 2000);
                break;
            case MotionEvent.ACTION_UP:
                longPressHandler.removeCallbacks(longPressRunnable);
                // After a long press the release only clears state and redraws; the all-areas
                // command is already under way.
                if (!longPressFired) {
                    if (site != null) {
                        // The low eight bits of areaIndex must be below the site's area count:
                        // with 3 site areas, index 2 passes and index 3 leads to the attention
                        // dialog.
                        if ((viewHolder.areaIndex & 0xff) < site.getAreas().size()) {
                            // The current state is read fresh from AreaRepository using the site
                            // area's ID rather than from the Area bound to the row.
                            final Area area = AreaRepository.Companion.getArea(context.getApplicationContext(), site.getAreas().get(viewHolder.areaIndex).getId());
                            if (area.getAreaState() != PanelState.DISARMED.getCode()) {
                                if (site.getConfirmStateChange()) {
                                    // touchedHolder is copied now because it is cleared further
                                    // down, before the dialog's yes button can be pressed.
                                    final AreaViewHolder holder = touchedHolder;
                                    new AlertDialog.Builder(activity, ((SitesHome) activity).getDialogTheme())
                                            .setTitle(activity.getApplicationContext().getResources().getString(R.string.confirm_state_change_title))
                                            .setMessage(activity.getApplicationContext().getResources().getString(R.string.confirm_state_change_area_message))
                                            .setCancelable(false)
                                            .setPositiveButton(activity.getApplicationContext().getResources().getString(R.string.yes), (dlg, which) -> confirmDisarmArea(holder, dlg, which))
                                            .setNegativeButton(activity.getApplicationContext().getResources().getString(R.string.no), (dlg, which) -> dlg.cancel())
                                            .show();
                                } else {
                                    // Without confirmation the command starts at once;
                                    // touchedHolder is still set here because it is cleared only
                                    // after this branch.
                                    resetExecutor();
                                    disarmArea(touchedHolder.areaIndex);
                                }
                            }
                        } else {
                            // An out-of-range index gives this attention dialog with a single OK.
                            new AlertDialog.Builder(this.activity, ((SitesHome) this.activity).getDialogTheme())
                                    .setTitle(this.activity.getApplicationContext().getResources().getString(R.string.attention))
                                    .setMessage(activity.getApplicationContext().getResources().getString(R.string.unable_to_change_state_message))
                                    .setCancelable(false)
                                    .setNegativeButton(activity.getApplicationContext().getResources().getString(R.string.ok), (dlg, which) -> dlg.cancel())
                                    .show();
                        }
                    }
                }
                // Every release clears the held row and redraws, so the buttons go back to what
                // the areas report, replacing any selection a long press drew.
                touchedHolder = null;
                notifyDataSetChanged();
                v.performClick();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture only removes the runnable; no command is sent and no redraw
                // is requested.
                longPressHandler.removeCallbacks(longPressRunnable);
                touchedHolder = null;
                break;
        }
        return false;
    }

    /**
     * Yes-button handler; the holder was captured when the dialog opened, so touchedHolder being
     * cleared does not matter.
     */
    private void confirmDisarmArea(AreaViewHolder holder, DialogInterface dlg, int which) {
        resetExecutor();
        disarmArea(holder.areaIndex);

    }

    /**
     * Disarms every area with one controller call; the tag is DISARM_OP, the same one single-area
     * disarm uses.
     */
    private void disarmAllAreas() {
        if (executor != null && !executor.isShutdown()) {
            final ProgressDialog progressDialog = new ProgressDialog(activity, ((SitesHome) activity).getDialogTheme());
            executor.submit(() -> disarmAllWorker(progressDialog));
            pendingOps.add(DISARM_OP);
        }
    }

    /**
     * Mirror of onDisarmTouch for arming: a tap arms the row's area unless it is already fully
     * armed, and a two-second hold runs onArmLongPress for all areas. The index check, the
     * repository read and the confirmation follow the same rules as disarm.
     */
    private boolean onArmTouch(Handler longPressHandler, Runnable longPressRunnable, View v, MotionEvent event) {
        final AreaViewHolder viewHolder = (AreaViewHolder) ((RelativeLayout) v.getParent().getParent()).getTag();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchedHolder = viewHolder;
                longPressFired = false;
                longPressHandler.postDelayed(longPressRunnable, 2000);
                break;
            case MotionEvent.ACTION_UP:
                longPressHandler.removeCallbacks(longPressRunnable);
                if (!longPressFired) {
                    if (site != null) {
                        if ((viewHolder.areaIndex & 0xff) < site.getAreas().size()) {
                            final Area area = AreaRepository.Companion.getArea(context.getApplicationContext(), site.getAreas().get(viewHolder.areaIndex).getId());
                            if (area.getAreaState() != PanelState.ARMED_ALL_ON.getCode()) {
                                if (site.getConfirmStateChange()) {
                                    // Copied before touchedHolder is cleared on this release, for
                                    // the same reason as in onDisarmTouch.
                                    final AreaViewHolder holder = touchedHolder;
                                    new AlertDialog.Builder(activity, ((SitesHome) activity).getDialogTheme())
                                            .setTitle(activity.getApplicationContext().getResources().getString(R.string.confirm_state_change_title))
                                            .setMessage(activity.getApplicationContext().getResources().getString(R.string.confirm_state_change_area_message))
                                            .setCancelable(false)
                                            .setPositiveButton(activity.getApplicationContext().getResources().getString(R.string.yes), (dlg, which) -> confirmArmArea(holder, dlg, which))
                                            .setNegativeButton(activity.getApplicationContext().getResources().getString(R.string.no), (dlg, which) -> dlg.cancel())
                                            .show();
                                } else {
                                    resetExecutor();
                                    armArea(touchedHolder.areaIndex);
                                }
                            }
                        } else {
                            new AlertDialog.Builder(activity, ((SitesHome) activity).getDialogTheme())
                                    .setTitle(activity.getApplicationContext().getResources().getString(R.string.attention))
                                    .setMessage(activity.getApplicationContext().getResources().getString(R.string.unable_to_change_state_message))
                                    .setCancelable(false)
                                    .setNegativeButton(activity.getApplicationContext().getResources().getString(R.string.ok), (dlg, which) -> dlg.cancel())
                                    .show();
                        }
                    }
                }
                // Clears the held row and redraws from the areas' reported states on every
                // release.
                touchedHolder = null;
                notifyDataSetChanged();
                v.performClick();
                break;
            case MotionEvent.ACTION_CANCEL:
                longPressHandler.removeCallbacks(longPressRunnable);
                touchedHolder = null;
                break;
        }
        return false;
    }

    /**
     * Yes-button handler for single-area arm, using the holder captured when the dialog opened.
     */
    private void confirmArmArea(AreaViewHolder holder, DialogInterface dlg, int which) {
        resetExecutor();
        armArea(holder.areaIndex);
    }

    /**
     * Part one is a plain click with no long-press alternative. The checks match a tap on arm:
     * site present, index in range, area not already in part one, optional confirmation. The
     * holder is taken from the clicked view and captured by the dialog lambda, so touchedHolder
     * plays no part.
     */
    private void onArmPart1Click(View v) {
        final AreaViewHolder viewHolder = (AreaViewHolder) ((RelativeLayout) v.getParent().getParent()).getTag();

        if (site != null) {
            if ((viewHolder.areaIndex & 0xff) < site.getAreas().size()) {
                Area area = AreaRepository.Companion.getArea(context.getApplicationContext(), site.getAreas().get(viewHolder.areaIndex).getId());
                if (area.getAreaState() != PanelState.ARMED_PART_1_ON.getCode()) {
                    if (site.getConfirmStateChange()) {
                        new AlertDialog.Builder(activity, ((SitesHome) activity).getDialogTheme())
                                .setTitle(activity.getApplicationContext().getResources().getString(R.string.confirm_state_change_title))
                                .setMessage(activity.getApplicationContext().getResources().getString(R.string.confirm_state_change_area_message))
                                .setCancelable(false)
                                .setPositiveButton(activity.getApplicationContext().getResources().getString(R.string.yes), (dlg, which) -> confirmArmPart1(viewHolder, dlg, which))
                                .setNegativeButton(activity.getApplicationContext().getResources().getString(R.string.no), (dlg, which) -> dlg.cancel())
                                .show();
                    } else {
                        resetExecutor();
                        armAreaPart1(viewHolder.areaIndex);
                    }
                }
            } else {
                new AlertDialog.Builder(activity, ((SitesHome) activity).getDialogTheme())
                        .setTitle(activity.getApplicationContext().getResources().getString(R.string.attention))
                        .setMessage(activity.getApplicationContext().getResources().getString(R.string.unable_to_change_state_message))
                        .setCancelable(false)
                        .setNegativeButton(activity.getApplicationContext().getResources().getString(R.string.ok), (dlg, which) -> dlg.cancel())
                        .show();
            }
        }
    }

    /**
     * Yes-button handler for part-one arming; replaces the executor before submitting, like every
     * other area command.
     */
    private void confirmArmPart1(AreaViewHolder holder, DialogInterface dlg, int which) {
        resetExecutor();
        armAreaPart1(holder.areaIndex);
    }

    /**
     * Creates the progress dialog on the UI thread, submits armPart1Worker and tags it
     * ARM_PART_1_OP; nothing is queued once the executor is gone or shut down.
     */
    private void armAreaPart1(int index) {
        if (executor != null && !executor.isShutdown()) {
            final ProgressDialog progressDialog = new ProgressDialog(activity, ((SitesHome) activity).getDialogTheme());
            executor.submit(() -> armPart1Worker(progressDialog, index));
            pendingOps.add(ARM_PART_1_OP);
        }
    }

    /**
     * Same pattern for a full arm of one area, tagged ARM_OP.
     */
    private void armArea(int index) {
        if (executor != null && !executor.isShutdown()) {
            final ProgressDialog progressDialog = new ProgressDialog(activity, ((SitesHome) activity).getDialogTheme());
            executor.submit(() -> armAreaWorker(progressDialog, index));
            pendingOps.add(ARM_OP);
        }
    }

    /**
     * Same flow as onArmPart1Click for part two: the area is skipped if it is already in part two,
     * and the confirmation yes button goes to confirmArmPart2.
     */
    private void onArmPart2Click(View v) {
        final AreaViewHolder viewHolder = (AreaViewHolder) ((RelativeLayout) v.getParent().getParent()).getTag();

        if (site != null) {
            if ((viewHolder.areaIndex & 0xff) < site.getAreas().size()) {
                final Area area = AreaRepository.Companion.getArea(context.getApplicationContext(), site.getAreas().get(viewHolder.areaIndex).getId());
                if (area.getAreaState() != PanelState.ARMED_PART_2_ON.getCode()) {
                    if (site.getConfirmStateChange()) {
                        new AlertDialog.Builder(activity, ((SitesHome) activity).getDialogTheme())
                                .setTitle(activity.getApplicationContext().getResources().getString(R.string.confirm_state_change_title))
                                .setMessage(activity.getApplicationContext().getResources().getString(R.string.confirm_state_change_area_message))
                                .setCancelable(false)
                                .setPositiveButton(activity.getApplicationContext().getResources().getString(R.string.yes), (dlg, which) -> confirmArmPart2(viewHolder, dlg, which))
                                .setNegativeButton(activity.getApplicationContext().getResources().getString(R.string.no), (dlg, which) -> dlg.cancel())
                                .show();
                    } else {
                        resetExecutor();
                        armAreaPart2(viewHolder.areaIndex);
                    }
                }
            } else {
                new AlertDialog.Builder(activity, ((SitesHome) activity).getDialogTheme())
                        .setTitle(activity.getApplicationContext().getResources().getString(R.string.attention))
                        .setMessage(activity.getApplicationContext().getResources().getString(R.string.unable_to_change_state_message))
                        .setCancelable(false)
                        .setNegativeButton(activity.getApplicationContext().getResources().getString(R.string.ok), (dlg, which) -> dlg.cancel())
                        .show();
            }
        }
    }

    private void confirmArmPart2(AreaViewHolder holder, DialogInterface dlg, int which) {
        resetExecutor();
        armAreaPart2(holder.areaIndex);
    }

    /**
     * Submits armPart2Worker and tags it ARM_PART_2_OP under the same executor checks as the other
     * submit helpers.
     */
    private void armAreaPart2(int index) {
        if (executor != null && !executor.isShutdown()) {
            final ProgressDialog progressDialog = new ProgressDialog(activity, ((SitesHome) activity).getDialogTheme());
            executor.submit(() -> armPart2Worker(progressDialog, index));
            pendingOps.add(ARM_PART_2_OP);
        }
    }

    /**
     * Runs two seconds into an arm-button hold. It draws the arm button selected and the others
     * cleared as immediate feedback, marks the long press so the release sends no single-area
     * command, then arms all areas, after a confirmation if the site requires one. With no site
     * only the feedback and the flag change happen, and the redraw on release restores the
     * reported states.
     */
    private void onArmLongPress() {
        if (touchedHolder != null) {
            touchedHolder.armButton.setSelected(true);
            if (touchedHolder.partOneArmButton != null)
                touchedHolder.partOneArmButton.setSelected(false);
            if (touchedHolder.partTwoArmButton != null)
                touchedHolder.partTwoArmButton.setSelected(false);
            touchedHolder.disarmButton.setSelected(false);
        }
        longPressFired = true;

        if (site != null) {
            if (site.getConfirmStateChange()) {
                new AlertDialog.Builder(activity, ((SitesHome) activity).getDialogTheme())
                        .setTitle(activity.getApplicationContext().getResources().getString(R.string.confirm_state_change_title))
                        .setMessage(activity.getApplicationContext().getResources().getString(R.string.confirm_state_change_all_areas_message))
                        .setCancelable(false)
                        .setPositiveButton(activity.getApplicationContext().getResources().getString(R.string.yes), (dlg, which) -> confirmArmAll(dlg, which))
                        .setNegativeButton(activity.getApplicationContext().getResources().getString(R.string.no), (dlg, which) -> dlg.cancel())
                        .show();
            } else {
                resetExecutor();
                armAllAreas();
            }
        }
    }

    /**
     * Yes-button handler for disarm-all; the executor is replaced so the command runs next.
     */
    private void confirmDisarmAll(DialogInterface dlg, int which) {
        resetExecutor();
        disarmAllAreas();
    }

    /**
     * Yes-button handler for arm-all, with the same executor replacement.
     */
    private void confirmArmAll(DialogInterface dlg, int which) {
        resetExecutor();
        armAllAreas();
    }

    /**
     * Arms every area with one controller call and tags it ARM_OP, the same tag used by
     * single-area arm and panic.
     */
    private void armAllAreas() {
        if (executor != null && !executor.isShutdown()) {
            final ProgressDialog progressDialog = new ProgressDialog(activity, ((SitesHome) activity).getDialogTheme());
            executor.submit(() -> armAllWorker(progressDialog));
            pendingOps.add(ARM_OP);
        }
    }

    /**
     * Handler for the panel's disarm-all button. When the site's shortcut count equals
     * SHORTCUT_MAX it only shows a limit dialog; otherwise it looks up the stored area for this
     * row's area ID and site and adds a DISARM_ALL shortcut unless one already exists. The panel
     * and its cover are hidden in every case, even when the activity or site is missing.
     */
    private void addDisarmAllShortcut(Area rowArea, RelativeLayout layout, RelativeLayout cover, View view) {
        if (activity != null && site != null) {
            if (ShortcutHelper.Companion.getShortcutCount(activity.getApplicationContext(), site.getId()) == SystemLimit.SHORTCUT_MAX.getLimit()) {
                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activity,
                        ((SitesHome) activity).getDialogTheme());
                dlgBuilder.setTitle(activity.getApplicationContext().getResources().getString(R.string.max_shortcuts_title));
                dlgBuilder.setMessage(activity.getApplicationContext().getResources().getString(R.string.max_shortcuts_message));
                dlgBuilder.setPositiveButton(R.string.ok, AreaAdapter::dismissDisarmAllMaxDialog);
                dlgBuilder.create().show();
            } else {
                // findArea can return null, in which case no shortcut is added but the panel still
                // closes.
                Area area = AreaRepository.Companion.findArea(activity.getApplicationContext(), rowArea.getAreaID(), site.getId());
                if (area != null) {
                    // The existence check makes a second tap on the same action harmless: the
                    // shortcut is stored at most once per area, site and action through this path.
                    if (!ShortcutHelper.Companion.hasAreaShortcut(activity.getApplicationContext(), area.getId(), site.getId(), ShortcutAction.DISARM_ALL)) {
                        ShortcutHelper.Companion.addAreaShortcut(activity.getApplicationContext(), site.getId(), area, ShortcutAction.DISARM_ALL);
                    }
                }
            }
        }
        layout.setVisibility(GONE);
        cover.setVisibility(GONE);
    }

    /**
     * Same flow as addDisarmAllShortcut, adding an ARM_ALL shortcut.
     */
    private void addArmAllShortcut(Area rowArea, RelativeLayout layout, RelativeLayout cover, View view) {
        if (activity != null && site != null) {
            if (ShortcutHelper.Companion.getShortcutCount(activity.getApplicationContext(), site.getId()) == SystemLimit.SHORTCUT_MAX.getLimit()) {
                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activity,
                        ((SitesHome) activity).getDialogTheme());
                dlgBuilder.setTitle(activity.getApplicationContext().getResources().getString(R.string.max_shortcuts_title));
                dlgBuilder.setMessage(activity.getApplicationContext().getResources().getString(R.string.max_shortcuts_message));
                dlgBuilder.setPositiveButton(R.string.ok, AreaAdapter::dismissArmAllMaxDialog);
                dlgBuilder.create().show();
            } else {
                final Area area = AreaRepository.Companion.findArea(activity.getApplicationContext(), rowArea.getAreaID(), site.getId());
                if (area != null) {
                    if (!ShortcutHelper.Companion.hasAreaShortcut(activity.getApplicationContext(), area.getId(), site.getId(), ShortcutAction.ARM_ALL)) {
                        ShortcutHelper.Companion.addAreaShortcut(activity.getApplicationContext(), site.getId(), area, ShortcutAction.ARM_ALL);
                    }
                }
            }
        }
        layout.setVisibility(GONE);
        cover.setVisibility(GONE);
    }

    /**
     * Same flow, adding ARM_PART_2; the button that calls it is only shown when part two is
     * programmed.
     */
    private void addArmPart2Shortcut(Area rowArea, RelativeLayout layout, RelativeLayout cover, View view) {
        if (activity != null && site != null) {
            if (ShortcutHelper.Companion.getShortcutCount(activity.getApplicationContext(), site.getId()) == SystemLimit.SHORTCUT_MAX.getLimit()) {
                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activity,
                        ((SitesHome) activity).getDialogTheme());
                dlgBuilder.setTitle(activity.getApplicationContext().getResources().getString(R.string.max_shortcuts_title));
                dlgBuilder.setMessage(activity.getApplicationContext().getResources().getString(R.string.max_shortcuts_message));
                dlgBuilder.setPositiveButton(R.string.ok, AreaAdapter::dismissArmPart2MaxDialog);
                dlgBuilder.create().show();
            } else {
                final Area area = AreaRepository.Companion.findArea(activity.getApplicationContext(), rowArea.getAreaID(), site.getId());
                if (area != null) {
                    if (!ShortcutHelper.Companion.hasAreaShortcut(activity.getApplicationContext(), area.getId(), site.getId(), ShortcutAction.ARM_PART_2)) {
                        ShortcutHelper.Companion.addAreaShortcut(activity.getApplicationContext(), site.getId(), area, ShortcutAction.ARM_PART_2);
                    }
                }
            }
        }
        layout.setVisibility(GONE);
        cover.setVisibility(GONE);
    }

    /**
     * Same flow, adding ARM_PART_1; the button that calls it is only shown when part one is
     * programmed.
     */
    private void addArmPart1Shortcut(Area rowArea, RelativeLayout layout, RelativeLayout cover, View view) {
        if (activity != null && site != null) {
            if (ShortcutHelper.Companion.getShortcutCount(activity.getApplicationContext(), site.getId()) == SystemLimit.SHORTCUT_MAX.getLimit()) {
                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activity,
                        ((SitesHome) activity).getDialogTheme());
                dlgBuilder.setTitle(activity.getApplicationContext().getResources().getString(R.string.max_shortcuts_title));
                dlgBuilder.setMessage(activity.getApplicationContext().getResources().getString(R.string.max_shortcuts_message));
                dlgBuilder.setPositiveButton(R.string.ok, AreaAdapter::dismissArmPart1MaxDialog);
                dlgBuilder.create().show();
            } else {
                final Area area = AreaRepository.Companion.findArea(activity.getApplicationContext(), rowArea.getAreaID(), site.getId());
                if (area != null) {
                    if (!ShortcutHelper.Companion.hasAreaShortcut(activity.getApplicationContext(), area.getId(), site.getId(), ShortcutAction.ARM_PART_1)) {
                        ShortcutHelper.Companion.addAreaShortcut(activity.getApplicationContext(), site.getId(), area, ShortcutAction.ARM_PART_1);
                    }
                }
            }
        }
        layout.setVisibility(GONE);
        cover.setVisibility(GONE);
    }

    private static void dismissArmPart2MaxDialog(DialogInterface dlg, int which) {
        dlg.dismiss();
    }

    private static void dismissArmPart1MaxDialog(DialogInterface dlg, int which) {
        dlg.dismiss();
    }

    /**
     * Same flow, adding a single-area ARM shortcut for this row's area.
     */
    private void addArmShortcut(Area rowArea, RelativeLayout layout, RelativeLayout cover, View view) {
        if (activity != null && site != null) {
            if (ShortcutHelper.Companion.getShortcutCount(activity.getApplicationContext(), site.getId()) == SystemLimit.SHORTCUT_MAX.getLimit()) {
                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activity,
                        ((SitesHome) activity).getDialogTheme());
                dlgBuilder.setTitle(activity.getApplicationContext().getResources().getString(R.string.max_shortcuts_title));
                dlgBuilder.setMessage(activity.getApplicationContext().getResources().getString(R.string.max_shortcuts_message));
                dlgBuilder.setPositiveButton(R.string.ok, AreaAdapter::dismissArmMaxDialog);
                dlgBuilder.create().show();
            } else {
                final Area area = AreaRepository.Companion.findArea(activity.getApplicationContext(), rowArea.getAreaID(), site.getId());
                if (area != null) {
                    if (!ShortcutHelper.Companion.hasAreaShortcut(activity.getApplicationContext(), area.getId(), site.getId(), ShortcutAction.ARM)) {
                        ShortcutHelper.Companion.addAreaShortcut(activity.getApplicationContext(), site.getId(), area, ShortcutAction.ARM);
                    }
                }
            }
        }
        layout.setVisibility(GONE);
        cover.setVisibility(GONE);
    }

    /**
     * Same flow, adding a single-area DISARM shortcut for this row's area.
     */
    private void addDisarmShortcut(Area rowArea, RelativeLayout layout, RelativeLayout cover, View view) {
        if (activity != null && site != null) {
            if (ShortcutHelper.Companion.getShortcutCount(activity.getApplicationContext(), site.getId()) == SystemLimit.SHORTCUT_MAX.getLimit()) {
                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activity,
                        ((SitesHome) activity).getDialogTheme());
                dlgBuilder.setTitle(activity.getApplicationContext().getResources().getString(R.string.max_shortcuts_title));
                dlgBuilder.setMessage(activity.getApplicationContext().getResources().getString(R.string.max_shortcuts_message));
                dlgBuilder.setPositiveButton(R.string.ok, AreaAdapter::dismissDisarmMaxDialog);
                dlgBuilder.create().show();
            } else {
                Area area = AreaRepository.Companion.findArea(activity.getApplicationContext(), rowArea.getAreaID(), site.getId());
                if (area != null) {
                    if (!ShortcutHelper.Companion.hasAreaShortcut(activity.getApplicationContext(), area.getId(), site.getId(), ShortcutAction.DISARM)) {
                        ShortcutHelper.Companion.addAreaShortcut(activity.getApplicationContext(), site.getId(), area, ShortcutAction.DISARM);
                    }
                }
            }
        }
        layout.setVisibility(GONE);
        cover.setVisibility(GONE);
    }

    private static void dismissArmMaxDialog(DialogInterface dlg, int which) {
        dlg.dismiss();
    }

    private static void dismissDisarmMaxDialog(DialogInterface dlg, int which) {
        dlg.dismiss();
    }

    private static void dismissDisarmAllMaxDialog(DialogInterface dlg, int which) {
        dlg.dismiss();
    }

    private static void dismissArmAllMaxDialog(DialogInterface dlg, int which) {
        dlg.dismiss();
    }

    /**
     * Cover tap handler: closes the panel and the cover together so neither is left showing alone.
     */
    private static void hideShortcutOverlay(RelativeLayout layout, RelativeLayout cover, View view) {
        layout.setVisibility(GONE);
        cover.setVisibility(GONE);
    }

    private static void dismissShortcutsAssignedDialog(DialogInterface dlg, int which) {
        dlg.dismiss();
    }

    /**
     * Fills the activity's add-shortcut panel for this row and opens or closes it. Each of six
     * buttons is shown only if the matching shortcut is not yet stored for this area and site, and
     * the two part buttons also need that part programmed; hasAdd records whether any button was
     * shown. A long press while the panel is open closes it. If the panel was closed and nothing
     * can be added, a dialog says every shortcut is already assigned. Returns true so the long
     * click is consumed.
     */
    private boolean onAreaLongClick(Area rowArea, View v) {
        boolean hasAdd = false;
        boolean showPopup;

        // The panel and cover belong to the activity layout, not the row, so every row shares one
        // panel and its buttons are rewired for the row long-pressed most recently.
        RelativeLayout layout = activity.findViewById(R.id.addAreaShortcut);
        RelativeLayout cover = activity.findViewById(R.id.addAreaShortcutOverlay);
        // Tapping the dimmed cover outside the panel closes both.
        cover.setOnClickListener(view -> hideShortcutOverlay(layout, cover, view));
        Button button;

        // Arm all
        button = activity.findViewById(R.id.areaShortcutAddArmAll);
        // Arm-all and disarm-all labels use fixed text; the single-area labels below add the area
        // or part name.
        if (!ShortcutHelper.Companion.hasAreaShortcut(activity.getApplicationContext(), rowArea.getId(), site.getId(), ShortcutAction.ARM_ALL)) {
            hasAdd = true;
            button.setText(context.getString(R.string.add_area_shortcut_arm_all));
            button.setOnClickListener(view -> addArmAllShortcut(rowArea, layout, cover, view));
            button.setVisibility(VISIBLE);
        } else button.setVisibility(GONE);

        // Arm
        button = activity.findViewById(R.id.areaShortcutAddArm);
        if (!ShortcutHelper.Companion.hasAreaShortcut(activity.getApplicationContext(), rowArea.getId(), site.getId(), ShortcutAction.ARM)) {
            hasAdd = true;
            // Labels are the localized action text followed by the name in double quotes, for
            // example an area named Office gives the arm text, a space, then "Office" in quotes.
            button.setText(String.format("%s \"%s\"", context.getString(R.string.add_area_shortcut_arm), rowArea.getAreaName()));
            button.setOnClickListener(view -> addArmShortcut(rowArea, layout, cover, view));
            button.setVisibility(VISIBLE);
        } else button.setVisibility(GONE);

        // Arm part 1
        button = activity.findViewById(R.id.areaShortcutAddPartModeOneArm);
        // A part that is not programmed hides its button regardless of stored shortcuts.
        if (rowArea.getPart1Programmed()) {
            if (!ShortcutHelper.Companion.hasAreaShortcut(activity.getApplicationContext(), rowArea.getId(), site.getId(), ShortcutAction.ARM_PART_1)) {
                hasAdd = true;
                button.setText(String.format("%s \"%s\"", context.getString(R.string.add_area_shortcut_arm), rowArea.getAreaPart1Name()));
                button.setOnClickListener(view -> addArmPart1Shortcut(rowArea, layout, cover, view));
                button.setVisibility(VISIBLE);
            } else button.setVisibility(GONE);
        } else button.setVisibility(GONE);

        // Arm part 2
        button = activity.findViewById(R.id.areaShortcutAddPartModeTwoArm);
        if (rowArea.getPart2Programmed()) {
            if (!ShortcutHelper.Companion.hasAreaShortcut(activity.getApplicationContext(), rowArea.getId(), site.getId(), ShortcutAction.ARM_PART_2)) {
                hasAdd = true;
                button.setText(String.format("%s \"%s\"", context.getString(R.string.add_area_shortcut_arm), rowArea.getAreaPart2Name()));
                button.setOnClickListener(view -> addArmPart2Shortcut(rowArea, layout, cover, view));
                button.setVisibility(VISIBLE);
            } else button.setVisibility(GONE);
        } else button.setVisibility(GONE);

        // Disarm
        button = activity.findViewById(R.id.areaShortcutAddDisarm);
        if (!ShortcutHelper.Companion.hasAreaShortcut(activity.getApplicationContext(), rowArea.getId(), site.getId(), ShortcutAction.DISARM)) {
            hasAdd = true;
            button.setText(String.format("%s \"%s\"", context.getString(R.string.add_area_shortcut_disarm), rowArea.getAreaName()));
            button.setOnClickListener(view -> addDisarmShortcut(rowArea, layout, cover, view));
            button.setVisibility(VISIBLE);
        } else button.setVisibility(GONE);

        // Disarm all
        button = activity.findViewById(R.id.areaShortcutAddDisarmAll);
        if (!ShortcutHelper.Companion.hasAreaShortcut(activity.getApplicationContext(), rowArea.getId(), site.getId(), ShortcutAction.DISARM_ALL)) {
            hasAdd = true;
            button.setText(context.getString(R.string.add_area_shortcut_disarm_all));
            button.setOnClickListener(view -> addDisarmAllShortcut(rowArea, layout, cover, view));
            button.setVisibility(VISIBLE);
        } else button.setVisibility(GONE);

        // A second long press while the panel is open closes it instead of reopening, so showPopup
        // is false and neither the dialog nor the panel is shown.
        if (layout.getVisibility() == VISIBLE) {
            showPopup = false;
            layout.setVisibility(GONE);
            cover.setVisibility(GONE);
        } else
            showPopup = true;

        // Nothing to add and the panel was closed: only the already-assigned dialog appears, and
        // the method returns before the cancel button is wired.
        if (!hasAdd && showPopup) {
            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activity, ((SitesHome) activity).getDialogTheme());
            dlgBuilder.setTitle(activity.getApplicationContext().getResources().getString(R.string.area_shortcuts_already_assigned_title));
            dlgBuilder.setMessage(activity.getApplicationContext().getResources().getString(R.string.area_shortcuts_already_assigned_message));
            dlgBuilder.setPositiveButton(R.string.ok, AreaAdapter::dismissShortcutsAssignedDialog);
            dlgBuilder.create().show();
            return true;
        } else if (showPopup) {
            layout.setVisibility(VISIBLE);
            cover.setVisibility(VISIBLE);
        }

        // The cancel button is wired whenever the panel opens or closes here, hiding both panel
        // and cover.
        Button cancel = activity.findViewById(R.id.areaShortcutCancel);
        cancel.setOnClickListener(view -> hideAddShortcutPanel(layout, cover, view));
        return true;
    }

    private static void cancelAttentionDisarmAll(DialogInterface dlg, int which) {
        dlg.cancel();
    }

    private static void cancelConfirmDisarmAll(DialogInterface dlg, int which) {
        dlg.cancel();
    }

    /**
     * Runs two seconds into a disarm-button hold. It draws disarm selected and the other buttons
     * cleared, marks the long press so the release sends nothing, then disarms all areas, after
     * confirmation if the site requires it. With no site only the drawing and the flag change
     * happen.
     */
    private void onDisarmAllLongPress() {
        if (touchedHolder != null) {
            touchedHolder.armButton.setSelected(false);
            if (touchedHolder.partOneArmButton != null)
                touchedHolder.partOneArmButton.setSelected(false);
            if (touchedHolder.partTwoArmButton != null)
                touchedHolder.partTwoArmButton.setSelected(false);
            touchedHolder.disarmButton.setSelected(true);
        }
        longPressFired = true;

        if (site != null) {
            if (site.getConfirmStateChange()) {
                new AlertDialog.Builder(activity, ((SitesHome) activity).getDialogTheme())
                        .setTitle(activity.getApplicationContext().getResources().getString(R.string.confirm_state_change_title))
                        .setMessage(activity.getApplicationContext().getResources().getString(R.string.confirm_state_change_all_areas_message))
                        .setCancelable(false)
                        .setPositiveButton(activity.getApplicationContext().getResources().getString(R.string.yes), (dlg, which) -> confirmDisarmAll(dlg, which))
                        .setNegativeButton(activity.getApplicationContext().getResources().getString(R.string.no), (dlg, which) -> cancelConfirmDisarmAll(dlg, which))
                        .show();
            } else {
                resetExecutor();
                disarmAllAreas();
            }
        }
    }

    /**
     * These static handlers only cancel their dialog; one is referenced from each feedback
     * dialog's negative button.
     */
    private static void cancelAttentionPart1(DialogInterface dlg, int which) {
        dlg.cancel();
    }

    private static void cancelBypassedPart1(DialogInterface dlg, int which) {
        dlg.cancel();
    }

    private static void cancelBypassedPart2(DialogInterface dlg, int which) {
        dlg.cancel();
    }

    private static void cancelAttentionPart2(DialogInterface dlg, int which) {
        dlg.cancel();
    }

    private static void cancelAttentionArm(DialogInterface dlg, int which) {
        dlg.cancel();
    }

    private static void cancelBypassedArm(DialogInterface dlg, int which) {
        dlg.cancel();
    }

    private static void cancelAttentionPanic(DialogInterface dlg, int which) {
        dlg.cancel();
    }

    private static void cancelAttentionDisarm(DialogInterface dlg, int which) {
        dlg.cancel();
    }

    private static void cancelAttentionArmAll(DialogInterface dlg, int which) {
        dlg.cancel();

    }

    /**
     * Runs on the executor thread. areaCommandRunning is raised first so isAreaCommandIdle reports
     * busy even before the progress dialog appears. With extended panic the controller's stopPanic
     * is called, otherwise triggerPanic; either reporting success sets the area object's panic
     * flag, which onPanicDone reads to choose a sound or a failure dialog. Panel area numbers are
     * one-based, so list index 0 is sent as area 1.
     */
    private void panicWorker(final ProgressDialog progressDialog, int index) {
        areaCommandRunning = true;

        // Dialogs must be shown on the UI thread; this post may run after the panel call has
        // already begun.
        activity.runOnUiThread(() -> showPanicProgress(progressDialog));

        panelController = PanelController.getInstance();

        // Read once before the command, and the same object goes to onPanicDone, so the panic flag
        // set below decides success there.
        final Area area = AreaRepository.Companion.getArea(getContext(), site.getAreas().get(index).getId());

        if (site != null) {
            if (site.getExtendedPanic()) {
                if (panelController.stopPanic(context, index + 1)) {
                    area.setPanicAlarm(true);
                }
            } else {
                if (panelController.triggerPanic(context, index + 1)) {
                    area.setPanicAlarm(true);
                }
            }
        }

        // Update our area status
        panelController.refreshAreaFlags(activity.getApplicationContext(), area.getAreaID());
        // Removes one ARM_OP occurrence, the tag panicAction added.
        pendingOps.remove(ARM_OP);

        // Result handling is posted to the UI thread because it dismisses the dialog, redraws the
        // list and may build a dialog.
        activity.runOnUiThread(() -> onPanicDone(progressDialog, area));
    }

    /**
     * Releases the held-panic drawing, dismisses the progress dialog and redraws. A set panic flag
     * plays the activation sound only when site audio is on; an unset flag shows the attention
     * dialog. Success with audio off gives no feedback beyond the redraw, and with no site neither
     * sound nor dialog appears.
     */
    private void onPanicDone(ProgressDialog progressDialog, Area area) {
        panicPressed = false;
        progressDialog.dismiss();

        notifyDataSetChanged();

        // Play the appropriate sound (unless quiet mode is on)
        if (site != null) {
            if (area.getPanicAlarm() && site.getSystemAudio()) {
                // MediaPlayer.create returns an already prepared player, so start can follow at
                // once; the completion listener releases it and the field only keeps the most
                // recent one.
                mediaPlayer = MediaPlayer.create(context, R.raw.panic_alarm_activated);
                //noinspection deprecation
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.start();
                mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            } else if (!area.getPanicAlarm()) {
                new AlertDialog.Builder(activity, ((SitesHome) activity).getDialogTheme())
                        .setTitle(activity.getApplicationContext().getResources().getString(R.string.attention))
                        .setMessage(activity.getApplicationContext().getResources().getString(R.string.unable_to_change_state_message))
                        .setNegativeButton(activity.getApplicationContext().getResources().getString(R.string.ok), AreaAdapter::cancelAttentionPanic)
                        .show();
            }
        }

        // areaCommandRunning is cleared only after the feedback, so isAreaCommandIdle stays false
        // until the dialog or sound has been started.
        areaCommandRunning = false;
    }

    /**
     * Indeterminate and not cancellable, so the user cannot dismiss it; only the completion
     * callback does.
     */
    private void showPanicProgress(ProgressDialog progressDialog) {
        // Show a progress dialog which we'll dismiss when we're finished.
        progressDialog.setMessage(activity.getApplicationContext().getResources().getString(R.string.sending_panic_alarm));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Same shape as the other single-area workers: flag busy, show progress, send the command with
     * the one-based area number (index 2 goes out as 3), refresh the area's flags with the
     * zero-based index, drop the DISARM_OP tag, then post the result handling.
     */
    private void disarmAreaWorker(final ProgressDialog progressDialog, int index) {
        areaCommandRunning = true;

        activity.runOnUiThread(() -> showDisarmingAreaProgress(progressDialog));

        panelController = PanelController.getInstance();
        panelController.disarmArea(activity.getApplicationContext(), index + 1);

        // Update our area status
        panelController.refreshAreaFlags(activity.getApplicationContext(), index);
        pendingOps.remove(DISARM_OP);

        activity.runOnUiThread(() -> onDisarmDone(progressDialog, index));
    }

    /**
     * Success is judged from the repository's state for the area after the refresh, not from the
     * disarm call, whose return value is not kept. A disarmed area plays a sound if audio is on;
     * any other state shows the attention dialog.
     */
    private void onDisarmDone(ProgressDialog progressDialog, int index) {
        progressDialog.dismiss();

        notifyDataSetChanged();

        if (site != null) {
            final Area area = AreaRepository.Companion.getArea(context.getApplicationContext(), site.getAreas().get(index).getId());
            // Play the appropriate sound (unless quiet mode is on)
            if (site.getSystemAudio() && area.getAreaState().equals(PanelState.DISARMED.getCode())) {
                mediaPlayer = MediaPlayer.create(context, R.raw.area_disarmed);
                //noinspection deprecation
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.start();
                mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            } else if (!area.getAreaState().equals(PanelState.DISARMED.getCode())) {
                new AlertDialog.Builder(activity, ((SitesHome) activity).getDialogTheme())
                        .setTitle(activity.getApplicationContext().getResources().getString(R.string.attention))
                        .setMessage(activity.getApplicationContext().getResources().getString(R.string.unable_to_change_state_message))
                        .setNegativeButton(activity.getApplicationContext().getResources().getString(R.string.ok), AreaAdapter::cancelAttentionDisarm)
                        .show();
            }
        }

        // Cleared last, after the sound or dialog has been started, so isAreaCommandIdle turns
        // true only once feedback is under way.
        areaCommandRunning = false;
    }

    /**
     * Progress message for a single-area disarm; shown from the worker through runOnUiThread.
     */
    private void showDisarmingAreaProgress(ProgressDialog progressDialog) {
        // Show a progress dialog which we'll dismiss when we're finished.
        progressDialog.setMessage(activity.getApplicationContext().getResources().getString(R.string.disarming_area));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * No per-area refresh is made here; onDisarmAllDone judges success from the adapter's own area
     * list.
     */
    private void disarmAllWorker(final ProgressDialog progressDialog) {
        areaCommandRunning = true;

        activity.runOnUiThread(() -> showDisarmingAllProgress(progressDialog));

        panelController = PanelController.getInstance();
        panelController.disarmAllAreas(activity.getApplicationContext());
        pendingOps.remove(DISARM_OP);

        activity.runOnUiThread(() -> onDisarmAllDone(progressDialog));
    }

    /**
     * all stays true only if every area in the adapter's list reports disarmed; for example three
     * areas with one still armed give false and the attention dialog. Success plays the
     * all-disarmed sound if audio is on, and with no site there is neither sound nor dialog.
     */
    private void onDisarmAllDone(ProgressDialog progressDialog) {
        progressDialog.dismiss();

        notifyDataSetChanged();

        boolean all = true;
        if (site != null) {
            for (Area area : areas) {
                if (!area.getAreaState().equals(PanelState.DISARMED.getCode())) {
                    all = false;
                    break;
                }
            }
        }

        if (site != null) {
            // Play the appropriate sound (unless quiet mode is on)
            if (site.getSystemAudio() && all) {
                mediaPlayer = MediaPlayer.create(context, R.raw.all_areas_disarmed);
                //noinspection deprecation
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.start();
                mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            } else if (!all) {
                new AlertDialog.Builder(activity, ((SitesHome) activity).getDialogTheme())
                        .setTitle(activity.getApplicationContext().getResources().getString(R.string.attention))
                        .setMessage(activity.getApplicationContext().getResources().getString(R.string.unable_to_change_state_message))
                        .setNegativeButton(activity.getApplicationContext().getResources().getString(R.string.ok), AreaAdapter::cancelAttentionDisarmAll)
                        .show();
            }
        }

        // Cleared only after the feedback step, like the other completion callbacks.
        areaCommandRunning = false;
    }

    private void showDisarmingAllProgress(ProgressDialog progressDialog) {
        // Show a progress dialog which we'll dismiss when we're finished.
        progressDialog.setMessage(activity.getApplicationContext().getResources().getString(R.string.disarming_all_areas));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Sends part-one arming with the one-based area number, refreshes with the zero-based index
     * and removes ARM_PART_1_OP before posting onArmPart1Done.
     */
    private void armPart1Worker(final ProgressDialog progressDialog, int index) {
        areaCommandRunning = true;

        activity.runOnUiThread(() -> showArmingPart1Progress(progressDialog));

        panelController = PanelController.getInstance();
        panelController.armAreaPart1(context, index + 1);

        // Update our area status
        panelController.refreshAreaFlags(activity.getApplicationContext(), index);

        pendingOps.remove(ARM_PART_1_OP);

        activity.runOnUiThread(() -> onArmPart1Done(progressDialog, index));
    }

    /**
     * Dismisses the dialog, redraws, then checks the repository's state for the area. Reaching
     * part one plays a sound if audio is on; any other state shows the attention dialog. A further
     * dialog reports auto-bypassed zones, and since it needs part one reached it never appears
     * alongside the failure dialog.
     */
    private void onArmPart1Done(ProgressDialog progressDialog, int index) {
        progressDialog.dismiss();

        notifyDataSetChanged();

        if (site != null) {
            final Area area = AreaRepository.Companion.getArea(context.getApplicationContext(), site.getAreas().get(index).getId());
            // Play the appropriate sound (unless quiet mode is on)
            if (site.getSystemAudio() && area.getAreaState().equals(PanelState.ARMED_PART_1_ON.getCode())) {
                mediaPlayer = MediaPlayer.create(context, R.raw.area_armed_part1);
                //noinspection deprecation
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.start();
                mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            } else if (!area.getAreaState().equals(PanelState.ARMED_PART_1_ON.getCode())) {
                new AlertDialog.Builder(this.activity, ((SitesHome) this.activity).getDialogTheme())
                        .setTitle(activity.getApplicationContext().getResources().getString(R.string.attention))
                        .setMessage(activity.getApplicationContext().getResources().getString(R.string.unable_to_change_state_message))
                        .setNegativeButton(activity.getApplicationContext().getResources().getString(R.string.ok), AreaAdapter::cancelAttentionPart1)
                        .show();
            }

            // Only a nonzero auto-bypass count on an area in part one produces this dialog, even
            // when the sound also plays.
            if (area.getAreaState().equals(PanelState.ARMED_PART_1_ON.getCode()) && (area.getZonesAutoBypassed() != 0)) {
                new AlertDialog.Builder(activity, ((SitesHome) activity).getDialogTheme())
                        .setTitle(activity.getApplicationContext().getString(R.string.zone_auto_bypassed))
                        .setMessage(String.format(Locale.getDefault(), "%d %s %s %s", area.getZonesAutoBypassed(), activity.getApplicationContext().getString(R.string.zones_were_bypassed_when), area.getAreaName(), activity.getApplicationContext().getString(R.string.was_part_armed)))
                        .setNegativeButton(activity.getApplicationContext().getResources().getString(R.string.ok), AreaAdapter::cancelBypassedPart1)
                        .show();
            }
        }

        areaCommandRunning = false;
    }

    /**
     * Progress message for part-one arming, shown through runOnUiThread from the worker.
     */
    private void showArmingPart1Progress(ProgressDialog progressDialog) {
        // Show a progress dialog which we'll dismiss when we're finished.
        progressDialog.setMessage(activity.getApplicationContext().getResources().getString(R.string.arming_area_in_part_1));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Full arm of one area: command with the one-based number, refresh with the index, ARM_OP
     * removed, then onAreaArmDone posted to the UI thread.
     */
    private void armAreaWorker(final ProgressDialog progressDialog, int index) {
        areaCommandRunning = true;

        activity.runOnUiThread(() -> showArmingAreaProgress(progressDialog));

        panelController = PanelController.getInstance();
        panelController.armArea(activity.getApplicationContext(), index + 1);

        // Update our area status
        panelController.refreshAreaFlags(activity.getApplicationContext(), index);

        pendingOps.remove(ARM_OP);

        activity.runOnUiThread(() -> onAreaArmDone(progressDialog, index));
    }

    /**
     * Success means the repository reports the area fully armed; then the sound plays if audio is
     * on, and a separate dialog gives the auto-bypassed zone count when it is nonzero. Any other
     * state shows the attention dialog.
     */
    private void onAreaArmDone(ProgressDialog progressDialog, int index) {
        progressDialog.dismiss();

        notifyDataSetChanged();

        if (site != null) {
            final Area area = AreaRepository.Companion.getArea(context.getApplicationContext(), site.getAreas().get(index).getId());
            // Play the appropriate sound (unless quiet mode is on)
            if (site.getSystemAudio() && area.getAreaState().equals(PanelState.ARMED_ALL_ON.getCode())) {
                mediaPlayer = MediaPlayer.create(context, R.raw.area_armed);
                //noinspection deprecation
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.start();
                mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            } else if (!area.getAreaState().equals(PanelState.ARMED_ALL_ON.getCode())) {
                new AlertDialog.Builder(activity, ((SitesHome) activity).getDialogTheme())
                        .setTitle(activity.getApplicationContext().getResources().getString(R.string.attention))
                        .setMessage(activity.getApplicationContext().getResources().getString(R.string.unable_to_change_state_message))
                        .setNegativeButton(activity.getApplicationContext().getResources().getString(R.string.ok), AreaAdapter::cancelAttentionArm)
                        .show();
            }

            if (area.getAreaState().equals(PanelState.ARMED_ALL_ON.getCode()) && (area.getZonesAutoBypassed() != 0)) {
                // The message is four space-joined parts: the bypassed count, a localized phrase,
                // the area name and a closing phrase.
                new AlertDialog.Builder(activity, ((SitesHome) activity).getDialogTheme())
                        .setTitle(activity.getApplicationContext().getString(R.string.zone_auto_bypassed))
                        .setMessage(String.format(Locale.getDefault(), "%d %s %s %s", area.getZonesAutoBypassed(), activity.getApplicationContext().getString(R.string.zones_were_bypassed_when), area.getAreaName(), activity.getApplicationContext().getString(R.string.was_armed)))
                        .setNegativeButton(activity.getApplicationContext().getResources().getString(R.string.ok), AreaAdapter::cancelBypassedArm)
                        .show();
            }
        }

        areaCommandRunning = false;
    }

    private void showArmingAreaProgress(ProgressDialog progressDialog) {
        // Show a progress dialog which we'll dismiss when we're finished.
        progressDialog.setMessage(activity.getApplicationContext().getResources().getString(R.string.arming_area));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Part-two arming: same steps as armPart1Worker with the part-two controller call and the
     * ARM_PART_2_OP tag.
     */
    private void armPart2Worker(final ProgressDialog progressDialog, int index) {
        areaCommandRunning = true;

        activity.runOnUiThread(() -> showArmingPart2Progress(progressDialog));

        panelController = PanelController.getInstance();
        panelController.armAreaPart2(activity.getApplicationContext(), index + 1);

        // Update our area status
        panelController.refreshAreaFlags(activity.getApplicationContext(), index);

        pendingOps.remove(ARM_PART_2_OP);

        activity.runOnUiThread(() -> onArmPart2Done(progressDialog, index));
    }

    /**
     * Same checks as onArmPart1Done against part two, with its own sound and bypass dialog;
     * success without audio shows only the bypass dialog, if any.
     */
    private void onArmPart2Done(ProgressDialog progressDialog, int index) {
        progressDialog.dismiss();
        notifyDataSetChanged();

        if (site != null) {
            final Area area = AreaRepository.Companion.getArea(context.getApplicationContext(), site.getAreas().get(index).getId());
            // Play the appropriate sound (unless quiet mode is on)
            if (site.getSystemAudio() && area.getAreaState().equals(PanelState.ARMED_PART_2_ON.getCode())) {
                mediaPlayer = MediaPlayer.create(context, R.raw.area_armed_part2);
                //noinspection deprecation
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.start();
                mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            } else if (!area.getAreaState().equals(PanelState.ARMED_PART_2_ON.getCode())) {
                new AlertDialog.Builder(activity, ((SitesHome) activity).getDialogTheme())
                        .setTitle(activity.getApplicationContext().getResources().getString(R.string.attention))
                        .setMessage(activity.getApplicationContext().getResources().getString(R.string.unable_to_change_state_message))
                        .setNegativeButton(activity.getApplicationContext().getResources().getString(R.string.ok), AreaAdapter::cancelAttentionPart2)
                        .show();
            }

            if (area.getAreaState().equals(PanelState.ARMED_PART_2_ON.getCode()) && (area.getZonesAutoBypassed() != 0)) {
                new AlertDialog.Builder(activity, ((SitesHome) activity).getDialogTheme())
                        .setTitle(activity.getApplicationContext().getString(R.string.zone_auto_bypassed))
                        .setMessage(String.format(Locale.getDefault(), "%d %s %s %s", area.getZonesAutoBypassed(), activity.getApplicationContext().getString(R.string.zones_were_bypassed_when), area.getAreaName(), activity.getApplicationContext().getString(R.string.was_part_armed)))
                        .setNegativeButton(activity.getApplicationContext().getResources().getString(R.string.ok), AreaAdapter::cancelBypassedPart2)
                        .show();
            }
        }

        areaCommandRunning = false;
    }

    private void showArmingPart2Progress(ProgressDialog progressDialog) {
        // Show a progress dialog which we'll dismiss when we're finished.
        progressDialog.setMessage(activity.getApplicationContext().getResources().getString(R.string.arming_area_in_part_2));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Arms every area with one controller call and no per-area refresh; onArmAllDone checks the
     * adapter's area list afterwards.
     */
    private void armAllWorker(final ProgressDialog progressDialog) {
        areaCommandRunning = true;

        activity.runOnUiThread(() -> showArmingAllProgress(progressDialog));

        panelController = PanelController.getInstance();
        panelController.armAllAreas(activity.getApplicationContext());

        pendingOps.remove(ARM_OP);

        activity.runOnUiThread(() -> onArmAllDone(progressDialog));
    }

    private void showArmingAllProgress(ProgressDialog progressDialog) {
        // Show a progress dialog which we'll dismiss when we're finished.
        progressDialog.setMessage(activity.getResources().getString(R.string.arming_all_areas));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * all stays true only if every area in the adapter's list reports fully armed. Success plays
     * the all-armed sound when audio is on; otherwise the attention dialog appears, and with no
     * site there is neither.
     */
    private void onArmAllDone(ProgressDialog progressDialog) {
        progressDialog.dismiss();

        notifyDataSetChanged();

        // See if all areas are armed
        boolean all = true;
        if (site != null) {
            for (Area area : areas) {
                if (area.getAreaState() != PanelState.ARMED_ALL_ON.getCode()) {
                    all = false;
                    break;
                }
            }
        }

        if (site != null) {
            // Play the appropriate sound (unless quiet mode is on)
            if (site.getSystemAudio() && all) {
                mediaPlayer = MediaPlayer.create(context, R.raw.all_areas_armed);
                //noinspection deprecation
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.start();
                mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            } else if (!all) {
                new AlertDialog.Builder(activity, ((SitesHome) activity).getDialogTheme())
                        .setTitle(activity.getResources().getString(R.string.attention))
                        .setMessage(activity.getResources().getString(R.string.unable_to_change_state_message))
                        .setNegativeButton(activity.getResources().getString(R.string.ok), AreaAdapter::cancelAttentionArmAll)
                        .show();
            }
        }

        areaCommandRunning = false;
    }

    /**
     * Runs the request on the same single-thread executor as area commands, so it waits behind any
     * worker already running.
     */
    private void operateShortcutAsync(Button button, Shortcut shortcut) {
        if (executor != null && !executor.isShutdown()) {
            executor.submit(() -> operateShortcut(button, shortcut));
        }
    }

    /**
     * Runs on the executor thread. A door shortcut opens the door; an output shortcut turns it on
     * when it is off and off otherwise, as its button shows. The boolean result is posted to the UI
     * thread.
     */
    private void operateShortcut(final Button button, final Shortcut shortcut) {
        // Runs on the executor thread. A door shortcut opens the door; an output shortcut is
        // switched on when its stored state is off and off otherwise. The controller's boolean
        // result is posted to updateShortcutButton.
        final boolean result;
        panelController = PanelController.getInstance();
        if (shortcut.getDoor() != null) {
            result = panelController.openDoor(activity.getApplicationContext(), shortcut.getDoor().getDoorID());
        } else if (shortcut.getOutput() != null) {
            final Output output = shortcut.getOutput();
            // The toggle direction comes from the state held in the Shortcut's Output, as loaded
            // when the first row was last bound, not from a fresh read.
            if (output.getOutputState() == PointState.OFF.getValue()) {
                result = panelController.turnOnOutput(activity.getApplicationContext(), output.getOutputID());
            } else {
                result = panelController.turnOffOutput(activity.getApplicationContext(), output.getOutputID());
            }
        } else {
            // The click handlers exist only for door or output shortcuts, so this branch is not
            // reached from them.
            return;
        }
        activity.runOnUiThread(() -> updateShortcutButton(button, result));
    }

    /**
     * Called before each area command. shutdownNow interrupts the running task and discards queued
     * ones, including a shortcut request still waiting; the new executor starts empty, so the
     * command submitted next runs first. Whether an interrupted task stops early depends on the
     * calls it is blocked in.
     */
    private void resetExecutor() {
        executor.shutdownNow();
        executor = null;
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Finishes a door or output request on the UI thread. It re-enables the button that was
     * pressed, corrects its look on failure, dismisses the shared progress dialog and clears
     * ioPending.
     */
    private void updateShortcutButton(Button button, boolean result) {
        if (button != null) {
            button.setClickable(true);
            // Failure inverts the selected flag set at click time. For an output this restores the
            // earlier look: an off output's button, made selected when clicked, becomes unselected
            // again.
            if (button.isSelected()) {
                if (!result) {
                    button.setSelected(false);
                }
            } else {
                if (!result) {
                    button.setSelected(true);
                }
            }
        }
        // The shared dialog is dismissed only if one was created; the field is then cleared so the
        // next request makes a new one.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        // The redraw lets the first row rebind its shortcut buttons from the stored door and
        // output states.
        notifyDataSetChanged();
        ioPending = false;
    }

    private static void hideAddShortcutPanel(RelativeLayout layout, RelativeLayout cover, View view) {
        layout.setVisibility(GONE);
        cover.setVisibility(GONE);
    }

    /**
     * Hides all eight slots first, then fills them in order from the site's shortcut list. The
     * slot counter advances only when a shortcut is bound, so a shortcut with neither door nor
     * output does not use a slot: for shortcuts [door, empty, output] the door takes slot 1 and
     * the output slot 2. Past the eighth bound shortcut the default case binds nothing. Holders
     * without shortcut views skip the hiding and bindShortcut returns false.
     */
    private void bindShortcutButtons(AreaViewHolder viewHolder) {
        if (site != null) {
            if (viewHolder.shortcut1Button != null) {
                viewHolder.shortcut1Button.setVisibility(GONE);
                viewHolder.shortcut1Holder.setVisibility(GONE);
            }

            if (viewHolder.shortcut2Button != null) {
                viewHolder.shortcut2Button.setVisibility(GONE);
                viewHolder.shortcut2Holder.setVisibility(GONE);
            }

            if (viewHolder.shortcut3Button != null) {
                viewHolder.shortcut3Button.setVisibility(GONE);
                viewHolder.shortcut3Holder.setVisibility(GONE);
            }

            if (viewHolder.shortcut4Button != null) {
                viewHolder.shortcut4Button.setVisibility(GONE);
                viewHolder.shortcut4Holder.setVisibility(GONE);
            }

            if (viewHolder.shortcut5Button != null) {
                viewHolder.shortcut5Button.setVisibility(GONE);
                viewHolder.shortcut5Holder.setVisibility(GONE);
            }

            if (viewHolder.shortcut6Button != null) {
                viewHolder.shortcut6Button.setVisibility(GONE);
                viewHolder.shortcut6Holder.setVisibility(GONE);
            }

            if (viewHolder.shortcut7Button != null) {
                viewHolder.shortcut7Button.setVisibility(GONE);
                viewHolder.shortcut7Holder.setVisibility(GONE);
            }

            if (viewHolder.shortcut8Button != null) {
                viewHolder.shortcut8Button.setVisibility(GONE);
                viewHolder.shortcut8Holder.setVisibility(GONE);
            }

            // The list is read from ShortcutHelper on every bind of the first row, so shortcut
            // changes show after a redraw.
            List<Shortcut> shortcuts = ShortcutHelper.Companion.getSiteShortcuts(activity.getApplicationContext(), site.getId());
            int i = 1;
            for (Shortcut sc : shortcuts) {
                boolean bound;
                switch (i) {
                    case 1:
                        bound = bindShortcut(sc, viewHolder.shortcut1Holder, viewHolder.shortcut1Button, viewHolder.shortcut1InAlarm);
                        break;
                    case 2:
                        bound = bindShortcut(sc, viewHolder.shortcut2Holder, viewHolder.shortcut2Button, viewHolder.shortcut2InAlarm);
                        break;
                    case 3:
                        bound = bindShortcut(sc, viewHolder.shortcut3Holder, viewHolder.shortcut3Button, viewHolder.shortcut3InAlarm);
                        break;
                    case 4:
                        bound = bindShortcut(sc, viewHolder.shortcut4Holder, viewHolder.shortcut4Button, viewHolder.shortcut4InAlarm);
                        break;
                    case 5:
                        bound = bindShortcut(sc, viewHolder.shortcut5Holder, viewHolder.shortcut5Button, viewHolder.shortcut5InAlarm);
                        break;
                    case 6:
                        bound = bindShortcut(sc, viewHolder.shortcut6Holder, viewHolder.shortcut6Button, viewHolder.shortcut6InAlarm);
                        break;
                    case 7:
                        bound = bindShortcut(sc, viewHolder.shortcut7Holder, viewHolder.shortcut7Button, viewHolder.shortcut7InAlarm);
                        break;
                    case 8:
                        bound = bindShortcut(sc, viewHolder.shortcut8Holder, viewHolder.shortcut8Button, viewHolder.shortcut8InAlarm);
                        break;
                    default:
                        bound = false;
                        break;
                }
                // Unbound shortcuts leave i unchanged so the next shortcut goes into the same
                // slot.
                if (bound) i++;
            }
        }
    }

    /**
     * Returns true only after filling the slot with a door or an output shortcut; false leaves the
     * slot hidden and lets the caller try the next shortcut in the same slot. The slot's holder is
     * shown only together with its button.
     */
    private boolean bindShortcut(Shortcut sc, RelativeLayout layout, Button button, ImageView inAlarm) {
        if (sc != null && button != null && inAlarm != null) {
            // Bind door
            if (sc.getDoor() != null) {
                Door door = sc.getDoor();
                // setBackground exists from API 16 (Jelly Bean); older versions fall back to
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    button.setBackgroundDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.area_shortcut_door_button_selector, activity.getTheme()));
                } else {
                    button.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.area_shortcut_door_button_selector, activity.getTheme()));
                }

                // Update door button state
                if (door.getDoorState() == DoorState.LOCKED.getCode() || door.getDoorState() == DoorState.LOCKED_OVERRIDDEN.getCode()) {
                    button.setActivated(false);
                    button.setSelected(false);
                } else if (door.getDoorState() == DoorState.UNLOCKED.getCode() || door.getDoorState() == DoorState.UNLOCKED_OVERRIDDEN.getCode()) {
                    button.setActivated(false);
                    button.setSelected(true);
                } else if (door.getDoorState() == DoorState.OPENED.getCode()) {
                    button.setActivated(true);
                    button.setSelected(false);
                }

                // The small indicator is shown whenever the door reports it was forced open or
                // has been open too long.
                if (door.getForcedOpen() || door.getOpenTooLong()) {
                    // The alarm indicator uses GONE when clear, so the slot's layout can reclaim
                    // its space.
                    inAlarm.setVisibility(VISIBLE);
                } else {
                    inAlarm.setVisibility(GONE);
                }

                // Set click listener on button, only when a door is associated
                button.setOnClickListener(view -> onDoorShortcutClick(button, door, sc, view));
                // Name and visibility are set after the listener so the button is ready as soon as
                // it shows.
                button.setText(door.getDoorName());
                button.setVisibility(VISIBLE);
                layout.setVisibility(VISIBLE);
                return true;
            } else if (sc.getOutput() != null) {
                Output output = sc.getOutput();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    button.setBackgroundDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.area_shortcut_output_button_selector, activity.getTheme()));
                } else {
                    button.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.area_shortcut_output_button_selector, activity.getTheme()));
                }

                // Don't update the button's selected state if there is an i/o operation pending.
                if (!ioPending) {
                    // Update the state
                    if (output.getOutputState() == PointState.ON.getValue()) {
                        button.setSelected(true);
                    } else {
                        button.setSelected(false);
                    }
                }

                // Set the click listener on the button, only when an output is associated
                button.setOnClickListener(view -> onOutputShortcutClick(button, output, sc, view));
                button.setText(output.getOutputName());
                button.setVisibility(VISIBLE);
                layout.setVisibility(VISIBLE);
                return true;
            }
        }
        return false;
    }

    /**
     * With confirmation off the request starts at once; otherwise the yes button goes through
     * openDoorConfirmed, which repeats the same steps. The button is made unclickable and
     * ioPending is raised until updateShortcutButton runs. The look changes ahead of the result: a
     * locked door's button turns selected, while an unlocked or opened door's button turns
     * unselected.
     */
    private void onDoorShortcutClick(Button button, Door door, Shortcut sc, View view) {
        // Check if we need to prompt before operating the door.
        if (site.getConfirmStateChange()) {
            new AlertDialog.Builder(activity, ((SitesHome) activity).getDialogTheme())
                    .setTitle(activity.getApplicationContext().getResources().getString(R.string.confirm_state_change_title))
                    .setMessage(activity.getApplicationContext().getResources().getString(R.string.confirm_state_change_door_message))
                    .setPositiveButton(activity.getApplicationContext().getResources().getString(R.string.yes), (dlg, which) -> openDoorConfirmed(button, door, sc, dlg, which))
                    .setNegativeButton(activity.getApplicationContext().getResources().getString(R.string.no), AreaAdapter::cancelDialog)
                    .show();
        } else {
            // Show a progress dialog which we'll dismiss when the operation is complete
            progressDialog = new ProgressDialog(activity, ((SitesHome) activity).getDialogTheme());
            // Indeterminate and not cancellable; updateShortcutButton is the only place that
            // dismisses it.
            progressDialog.setMessage(activity.getApplicationContext().getResources().getString(R.string.opening_door));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

            // Disable the button
            button.setClickable(false);

            // Note that an I/O operation is now pending.
            ioPending = true;

            // Each state has a different style
            if (door.getDoorState() == DoorState.LOCKED.getCode() || door.getDoorState() == DoorState.LOCKED_OVERRIDDEN.getCode()) {
                button.setActivated(false);
                button.setSelected(true);
            } else if (door.getDoorState() == DoorState.UNLOCKED.getCode() || door.getDoorState() == DoorState.UNLOCKED_OVERRIDDEN.getCode()) {
                button.setActivated(false);
                button.setSelected(false);
            } else if (door.getDoorState() == DoorState.OPENED.getCode()) {
                button.setActivated(false);
                button.setSelected(false);
            }

            // Now make the call to update the door state on a background thread.
            operateShortcutAsync(button, sc);
        }
    }

    /**
     * No-button handler for the door confirmation; cancelling leaves the button, the flags and the
     * executor untouched.
     */
    private static void cancelDialog(DialogInterface dlg, int which) {
        dlg.cancel();
    }

    /**
     * Yes-button path for a door shortcut, performing the same progress, disable, ioPending and
     * look changes as the unconfirmed path before submitting.
     */
    private void openDoorConfirmed(Button button, Door door, Shortcut sc, DialogInterface dlg, int which) {
        // Show a progress dialog which we'll dismiss when the operation is complete
        progressDialog = new ProgressDialog(activity, ((SitesHome) activity).getDialogTheme());
        progressDialog.setMessage(activity.getApplicationContext().getResources().getString(R.string.opening_door));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Disable the button
        button.setClickable(false);

        // Note that an I/O operation is now pending.
        ioPending = true;

        // Each state has a different style
        if (door.getDoorState() == DoorState.LOCKED.getCode() || door.getDoorState() == DoorState.LOCKED_OVERRIDDEN.getCode()) {
            button.setActivated(false);
            button.setSelected(true);
        } else if (door.getDoorState() == DoorState.UNLOCKED.getCode() || door.getDoorState() == DoorState.UNLOCKED_OVERRIDDEN.getCode()) {
            button.setActivated(false);
            button.setSelected(false);
        } else if (door.getDoorState() == DoorState.OPENED.getCode()) {
            button.setActivated(false);
            button.setSelected(false);
        }

        // Now make the call to update the door state on a background thread.
        operateShortcutAsync(button, sc);
    }

    /**
     * With confirmation off the request starts at once; otherwise toggleOutputConfirmed does it
     * after yes. Before sending, a button for an output that is off turns selected and one that is
     * on turns unselected, and ioPending keeps redraws from resetting that look until the result
     * arrives.
     */
    private void onOutputShortcutClick(Button button, Output output, Shortcut sc, View view) {
        // Check if we need to prompt when toggling the output state.
        if (site.getConfirmStateChange()) {
            new AlertDialog.Builder(activity, ((SitesHome) activity).getDialogTheme())
                    .setTitle(activity.getApplicationContext().getResources().getString(R.string.confirm_state_change_title))
                    .setMessage(activity.getApplicationContext().getResources().getString(R.string.confirm_state_change_output_message))
                    .setPositiveButton(activity.getApplicationContext().getResources().getString(R.string.yes), (dlg, which) -> toggleOutputConfirmed(button, output, sc, dlg, which))
                    .setNegativeButton(activity.getApplicationContext().getResources().getString(R.string.no), AreaAdapter::cancelOutputDialog)
                    .show();
        } else {
            // Show a progress dialog which we'll dismiss when the operation is complete
            progressDialog = new ProgressDialog(activity, ((SitesHome) activity).getDialogTheme());
            progressDialog.setMessage(activity.getApplicationContext().getResources().getString(R.string.operating_output));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

            // Disable the button
            button.setClickable(false);

            // Note that an I/O operation is now pending.
            ioPending = true;

            // Update the button's state
            if (output.getOutputState() == PointState.OFF.getValue()) {
                button.setSelected(true);
            } else {
                button.setSelected(false);
            }

            // Now make the call to operate the output on a background thread.
            operateShortcutAsync(button, sc);
        }
    }

    /**
     * No-button handler for the output confirmation; nothing is sent and the button keeps its
     * current look.
     */
    private static void cancelOutputDialog(DialogInterface dlg, int which) {
        dlg.cancel();
    }

    /**
     * Yes-button path for an output shortcut, with the same dialog, disable, ioPending and
     * selection steps as the unconfirmed path.
     */
    private void toggleOutputConfirmed(Button button, Output output, Shortcut sc, DialogInterface dlg, int which) {
        // Show a progress dialog which we'll dismiss when the operation is complete
        progressDialog = new ProgressDialog(activity, ((SitesHome) activity).getDialogTheme());
        progressDialog.setMessage(activity.getApplicationContext().getResources().getString(R.string.operating_output));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Disable the button
        button.setClickable(false);

        // Note that an I/O operation is now pending.
        ioPending = true;

        // Update the button's state
        if (output.getOutputState() == PointState.OFF.getValue()) {
            button.setSelected(true);
        } else {
            button.setSelected(false);
        }

        // Now make the call to operate the output on a background thread.
        operateShortcutAsync(button, sc);
    }
}
