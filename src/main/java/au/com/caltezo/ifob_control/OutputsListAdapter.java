/*
 * Shows one row per output with its name, a one-based number, a trouble button, a time zone
 * indicator and an ON/OFF status button. Tapping a status button opens the activity's control
 * panel and rebinds its ON, OFF and CANCEL buttons to that output. ON or OFF, after an optional
 * confirm dialog, restarts a single-thread executor and submits a job that posts a progress
 * dialog, loads the output by database id, asks the shared PanelController to switch it, then
 * posts the dismiss and a refresh. pendingTasks holds one marker per job until it ends.
 */
package au.com.caltezo.ifob_control;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import au.com.caltezo.ifobcontrol.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import app.sitedata.Output;
import app.sitedata.SyncEntry;

class OutputsListAdapter extends ArrayAdapter<Output> {

    private final Context context;
    private final ArrayList<Output> outputs;
    /**
     * Used by every click handler and cast to SitesHome for the dialog theme and troubles screen,
     * so setActivity has to be called before any row is tapped.
     */
    private Activity activity;
    /**
     * Supplies the confirm-before-change flag and the site id for shortcuts; the ON and OFF
     * handlers read it without a null check, so setSite has to come before them.
     */
    private SyncEntry site;
    /**
     * One thread, so jobs run one at a time in submit order; resetExecutor replaces it before each
     * command and release sets it to null.
     */
    ExecutorService executor;
    private PanelController outputManager;
    /**
     * Holds one byte 2 per submitted job, added on the UI thread and removed by the worker in its
     * finally block, so its size counts the jobs not yet finished.
     */
    final LinkedBlockingQueue<Byte> pendingTasks;

    OutputsListAdapter(Context context, ArrayList<Output> outputs) {
        super(context, R.layout.outputs_list_row, outputs);
        this.context = context;
        this.outputs = outputs;
        this.executor = Executors.newSingleThreadExecutor();
        this.pendingTasks = new LinkedBlockingQueue<>();
    }

    public void setSite (SyncEntry activeSite) {
        this.site = activeSite;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * outputId is the database id used to control the output; number is outputID plus one, used
     * for the shortcut lookup and dialog text.
     */
    static class OutputViewHolder {
        ImageView timeZoneIndicator;
        ImageButton troubleButton;
        Button statusButton;
        TextView nameLabel;
        long outputId;
        TextView numberLabel;
        int number;
    }

    /**
     * Only fetches the shared PanelController; the workers fetch it again before each request.
     */
    void initOutputManager(Activity activity) {
        outputManager = PanelController.getInstance();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public View getView(int position, final View convertView, ViewGroup parent) {

        View rowView;
        OutputViewHolder outputViewHolder;

        if (convertView == null) {
            //create new views
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            rowView = inflater.inflate(R.layout.outputs_list_row, parent, false);
            //Configure view holder
            outputViewHolder = new OutputViewHolder();
            outputViewHolder.nameLabel = rowView.findViewById(R.id.outputNameLabel);
            outputViewHolder.numberLabel = rowView.findViewById(R.id.outputNumberLabel);
            outputViewHolder.troubleButton = rowView.findViewById(R.id.outputTroubleButton);
            outputViewHolder.timeZoneIndicator = rowView.findViewById(R.id.outputTimeZoneIndicator);
            outputViewHolder.statusButton = rowView.findViewById(R.id.outputStatusButton);
            rowView.setTag(outputViewHolder);
        } else {
            //recycle existing views
            rowView = convertView;
            //get view holder back
            outputViewHolder = (OutputViewHolder) rowView.getTag();
        }
        //set content
        outputViewHolder.outputId = outputs.get(position).getId();
        // The panel's outputID is zero-based while the label is one-based: outputID 0 shows as
        // output 1.
        outputViewHolder.number = outputs.get(position).getOutputID() + 1;
        outputViewHolder.nameLabel.setText(outputs.get(position).getOutputName());
        outputViewHolder.numberLabel.setText(context.getResources().getString(R.string.output_label, outputs.get(position).getOutputID() + 1));

        // Any one of the four trouble conditions shows the button; INVISIBLE keeps its layout
        // space so the row does not shift.
        if (outputs.get(position).getConnectionTrouble() || !outputs.get(position).getConnectionOk() || outputs.get(position).getMissing() || outputs.get(position).getOverCurrent()) {
            //show the trouble button
            outputViewHolder.troubleButton.setVisibility(View.VISIBLE);
            //set the listener on the troubleButton
            outputViewHolder.troubleButton.setOnClickListener((v)->{ onTroubleClicked(v); });
        } else {
            //hide the trouble button
            outputViewHolder.troubleButton.setVisibility(View.INVISIBLE);
        }

        if (outputs.get(position).getControlledByTimeZone()) {
            //show the tz indicator
            outputViewHolder.timeZoneIndicator.setVisibility(View.VISIBLE);
        } else {
            //hide the tz indicator
            outputViewHolder.timeZoneIndicator.setVisibility(View.INVISIBLE);
        }

        int outputState = outputs.get(position).getOutputState();

        // TROUBLE and OFF both show the off text on grey. A state matching none of the three
        // (NOT_USED) shows no text on grey, so a recycled row keeps nothing of its last output.
        if(outputState == PointState.TROUBLE.getValue()) {
            outputViewHolder.statusButton.setText(context.getString(R.string.output_status_off));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                outputViewHolder.statusButton.setBackgroundDrawable(
                        ResourcesCompat.getDrawable(context.getResources(), R.drawable.custom_light_grey_button, context.getTheme())
                );
            } else {
                outputViewHolder.statusButton.setBackground(
                        ResourcesCompat.getDrawable(context.getResources(), R.drawable.custom_light_grey_button, context.getTheme())
                );
            }
        } else if (outputState == PointState.ON.getValue()) {
            outputViewHolder.statusButton.setText(context.getString(R.string.output_status_on));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                outputViewHolder.statusButton.setBackgroundDrawable(
                        ResourcesCompat.getDrawable(context.getResources(), R.drawable.custom_green_button, context.getTheme())
                );
            } else {
                outputViewHolder.statusButton.setBackground(
                        ResourcesCompat.getDrawable(context.getResources(), R.drawable.custom_green_button, context.getTheme())
                );
            }
        } else if (outputState == PointState.OFF.getValue()) {
            outputViewHolder.statusButton.setText(context.getString(R.string.output_status_off));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                outputViewHolder.statusButton.setBackgroundDrawable(
                        ResourcesCompat.getDrawable(context.getResources(), R.drawable.custom_light_grey_button, context.getTheme())
                );
            } else {
                outputViewHolder.statusButton.setBackground(
                        ResourcesCompat.getDrawable(context.getResources(), R.drawable.custom_light_grey_button, context.getTheme())
                );
            }
        } else {
            outputViewHolder.statusButton.setText("");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                outputViewHolder.statusButton.setBackgroundDrawable(
                        ResourcesCompat.getDrawable(context.getResources(), R.drawable.custom_light_grey_button, context.getTheme())
                );
            } else {
                outputViewHolder.statusButton.setBackground(
                        ResourcesCompat.getDrawable(context.getResources(), R.drawable.custom_light_grey_button, context.getTheme())
                );
            }
        }

        //set on-long-click listener to chosen output item to add it as shortcut
        outputViewHolder.nameLabel.setOnLongClickListener((v)->{
            return showAddShortcutDialog(v);
        });

        outputViewHolder.statusButton.setOnClickListener((v)->{
            onStatusClicked(v);
        });

        //set minimum row height from the screen density
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Minimum height in pixels is the density divided by 7, at least 44: 480 dpi gives 68, 120
        // dpi gives 17 and is raised to 44.
        int minSize = dm.densityDpi / 7;
        if (minSize < 44) {
            rowView.setMinimumHeight(44);
        } else {
            rowView.setMinimumHeight(minSize);
        }

        return rowView;
    }

    /**
     * Rows cannot be selected as list items; their buttons still take clicks.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    /**
     * shutdownNow drops queued jobs and interrupts a running one; with executor null, the submit
     * methods skip any further command.
     */
    void release() {
        //stop the executor
        executor.shutdownNow();
        //destroy the executor
        executor = null;
        outputManager = null;
    }



    private void onTroubleClicked (View v) {
        ((SitesHome)activity).showTroubles();
    }

    /**
     * Hides the sorting panel and toggles the control panel. The ON/OFF listeners are rebound on
     * each click so they capture the output of v, the status button tapped last, which decides
     * which output they act on.
     */
    private void onStatusClicked(View v) {

        // The sorting panel is hidden so only the control panel shows; tapping a status button
        // while the control panel is open closes it.
        activity.findViewById(R.id.outputSorting).setVisibility(View.GONE);
        RelativeLayout controlWrapper = activity.findViewById(R.id.outputControl);
        if (controlWrapper.getVisibility() == View.VISIBLE) {
            controlWrapper.setVisibility(View.GONE);
        } else {
            controlWrapper.setVisibility(View.VISIBLE);
        }

        // The output is read now: by the time ON or OFF is tapped, a scroll or another page may
        // have bound this row to another output. v's grandparent is the row root with the holder.
        OutputViewHolder chosen = new OutputViewHolder();
        chosen.outputId = ((OutputViewHolder)((RelativeLayout)v.getParent().getParent()).getTag()).outputId;

        //handle control ON button
        activity.findViewById(R.id.outputControlON).setOnClickListener((view)->{ onOnButtonClicked(chosen, controlWrapper, view);});
        //handle control OFF button
        activity.findViewById(R.id.outputControlOFF).setOnClickListener((view)->{ onOffButtonClicked(chosen, controlWrapper, view);});
        //handle control CANCEL button
        activity.findViewById(R.id.outputControlCANCEL).setOnClickListener((view)->{ onCancelClicked(view); });
    }

    private void onCancelClicked (View v) {
        activity.findViewById(R.id.outputControl).setVisibility(View.GONE);
    }

    /**
     * With confirmation on, a non-cancelable dialog asks first: Yes submits the command, No closes
     * the dialog and the control panel. Without it the command is submitted at once, and the
     * progress step hides the panel.
     */
    private void onOnButtonClicked (OutputViewHolder outputViewHolder, RelativeLayout controlWrapper, View view) {
        if(site.getConfirmStateChange()) {
            new AlertDialog.Builder(activity, ((SitesHome) activity).getDialogTheme())
                    .setTitle(activity.getApplicationContext().getResources().getString(R.string.confirm_state_change_title))
                    .setMessage(activity.getApplicationContext().getResources().getString(R.string.confirm_state_change_output_message))
                    .setCancelable(false)
                    .setPositiveButton(activity.getApplicationContext().getResources().getString(R.string.yes), (dialog,id)->{
                        confirmTurnOn (outputViewHolder, dialog, id);
                    })
                    .setNegativeButton(activity.getApplicationContext().getResources().getString(R.string.no), (dialog,id)->{
                        cancelDialogHide (controlWrapper, dialog, id);
                    })
                    .show();
        } else {
            resetExecutor();
            submitTurnOn(outputViewHolder.outputId);
        }
    }

    private void confirmTurnOn(OutputViewHolder outputViewHolder, DialogInterface dialog, int id) {
        // Same steps as the unconfirmed path; the AlertDialog closes itself when its button is
        // pressed.
        resetExecutor();
        submitTurnOn(outputViewHolder.outputId);
    }

    private void onOffButtonClicked (OutputViewHolder outputViewHolder, RelativeLayout controlWrapper, View view) {
        if(site.getConfirmStateChange()) {
            new AlertDialog.Builder(activity, ((SitesHome) activity).getDialogTheme())
                    .setTitle(activity.getApplicationContext().getResources().getString(R.string.confirm_state_change_title))
                    .setMessage(activity.getApplicationContext().getResources().getString(R.string.confirm_state_change_output_message))
                    .setCancelable(false)
                    .setPositiveButton(activity.getApplicationContext().getResources().getString(R.string.yes), (dialog, id) -> {
                        confirmTurnOff(outputViewHolder, dialog, id);
                    })
                    .setNegativeButton(activity.getApplicationContext().getResources().getString(R.string.no), (dialog, id) -> {
                        cancelDialogOff (controlWrapper, dialog, id);
                    })
                    .show();
        } else {
            resetExecutor();
            submitTurnOff(outputViewHolder.outputId);
        }
    }

    private void confirmTurnOff(OutputViewHolder outputViewHolder, DialogInterface dialog, int id) {
        resetExecutor();
        submitTurnOff(outputViewHolder.outputId);
    }


    /**
     * Hiding the panel means the next status tap opens it again instead of closing it.
     */
    private static void cancelDialogOff(RelativeLayout controlWrapper, DialogInterface dialog, int id) {
        dialog.cancel();
        controlWrapper.setVisibility(View.GONE);
    }

    private static void cancelDialogHide(RelativeLayout controlWrapper, DialogInterface dialog, int id) {
        dialog.cancel();
        controlWrapper.setVisibility(View.GONE);
    }

    /**
     * Returning true consumes the long press so it is not also handled as a tap; the message shows
     * the row's one-based number and its name as currently displayed.
     */
    private boolean showAddShortcutDialog(View v) {
        OutputViewHolder outputViewHolder = (OutputViewHolder)((RelativeLayout)v.getParent().getParent()).getTag();
        AlertDialog.Builder addShortcutDialog = new AlertDialog.Builder(activity, ((SitesHome)activity).getDialogTheme());
        addShortcutDialog.setTitle(activity.getApplicationContext().getResources().getString(R.string.add_shortcut));
        addShortcutDialog.setMessage(activity.getApplicationContext().getResources().getString(R.string.add_shortcut_message) + System.getProperty("line.separator") +
                activity.getApplicationContext().getResources().getString(R.string.device_description_output) + " "  + outputViewHolder.number + " - " + outputViewHolder.nameLabel.getText());

        addShortcutDialog.setPositiveButton(R.string.yes, (dialog,id)->{
            addShortcut(outputViewHolder,dialog, id);
        });
        addShortcutDialog.setNegativeButton(R.string.no, (dialog,id)->{
            dismissDialog(dialog, id);
        });
        addShortcutDialog.create().show();
        return true;
    }

    private void addShortcut(OutputViewHolder outputViewHolder,DialogInterface dialog, int id) {
        // Without a site nothing is added and the dialog is only dismissed.
        if(site!=null) {
            // Only when the stored count equals the limit is the limit dialog shown instead of
            // adding.
            if(ShortcutHelper.Companion.getShortcutCount(activity.getApplicationContext(), site.getId()) == SystemLimit.SHORTCUT_MAX.getLimit()) {
                // Max shortcuts reached
                AlertDialog.Builder maxShortcutsDialog = new AlertDialog.Builder(activity, ((SitesHome)activity).getDialogTheme());
                maxShortcutsDialog.setTitle(activity.getApplicationContext().getResources().getString(R.string.max_shortcuts_title));
                maxShortcutsDialog.setMessage(activity.getApplicationContext().getResources().getString(R.string.max_shortcuts_message));
                maxShortcutsDialog.setPositiveButton(R.string.ok, (dialog1,id1)->{
                    dismissAlert(dialog1, id1);
                });
                maxShortcutsDialog.create().show();

            } else {
                //get the output from outputs on site, by number
                Output output = OutputRepository.Companion.findOutputByOutputId(activity.getApplicationContext(), outputViewHolder.number, site.getId());
                //add a shortcut only if this output has none yet
                if (output != null) {
                    // An output that already has a shortcut is skipped without a message.
                    if(!ShortcutHelper.Companion.hasOutputShortcut(activity.getApplicationContext(), output.getId(), site.getId())) {
                        //add the new shortcut
                        ShortcutHelper.Companion.addOutputShortcut(activity.getApplicationContext(), site.getId(), output);
                    }
                }
            }
        }
        // Dismissed on every path, including after the limit dialog is shown.
        dialog.dismiss();
    }

    private static void dismissAlert (DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    private static void dismissDialog (DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    private void submitTurnOff(long outputId) {
        // Once the executor is null or shut down the tap does nothing; the dialog is built here on
        // the UI thread and handed to the worker, which only posts its show and dismiss.
        if(executor != null && !executor.isShutdown()) {
            final ProgressDialog turnOff = new ProgressDialog(activity, ((SitesHome)activity).getDialogTheme());
            // The marker goes in before submit, so a worker that finishes at once still removes it.
            pendingTasks.add((byte)2);
            executor.submit(()->{
                turnOutputOff(turnOff, outputId);
            });
        }
    }

    private void submitTurnOn(long outputId) {
        if(executor != null && !executor.isShutdown()) {
            final ProgressDialog turnOn = new ProgressDialog(activity, ((SitesHome)activity).getDialogTheme());
            pendingTasks.add((byte)2);
            executor.submit(()->{
                turnOutputOn(turnOn, outputId);
            });
        }
    }

    private void resetExecutor () {
        // Runs before every command: queued jobs are dropped and a running one is interrupted,
        // then a fresh single-thread executor takes the new job.
        executor.shutdownNow();
        executor = null;
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Posted to the UI thread by the worker before it contacts the panel.
     */
    private void showTurningOnProgress (ProgressDialog turnOn) {
        turnOn.setMessage(activity.getApplicationContext().getResources().getString(R.string.turning_output_on));
        turnOn.setIndeterminate(true);
        turnOn.setCancelable(false);
        turnOn.show();
        // The outputs screen may have closed before this post ran.
        View control = activity.findViewById(R.id.outputControl);
        if (control != null) {
            control.setVisibility(View.GONE);
        }
    }

    /**
     * notifyDataSetChanged makes the list rebind its visible rows from the outputs list.
     */
    private void hideOnProgress(ProgressDialog turnOn) {
        turnOn.dismiss();
        notifyDataSetChanged();
    }

    /**
     * Runs on the executor thread, so the panel call below does not block the UI; the show is only
     * posted and may appear after the call has started.
     */
    private void turnOutputOn (ProgressDialog turnOn, long outputId) {
        activity.runOnUiThread(()->{
            showTurningOnProgress(turnOn);
        });
        // The dismiss is posted and the marker removed even when the output is no longer stored
        // or the call throws.
        try {
            Output output = OutputRepository.Companion.getOutput(context.getApplicationContext(), outputId);
            outputManager = PanelController.getInstance();
            // The connection call uses the output's outputID, fetched fresh by id rather than taken
            // from the row.
            if (output != null) {
                outputManager.turnOnOutput(activity.getApplicationContext(), output.getOutputID());
            }
        } finally {
            activity.runOnUiThread(()->{
                hideOnProgress(turnOn);
            });
            //notify that task is complete
            pendingTasks.remove((byte)2);
        }
    }

    private void showTurningOffProgress (ProgressDialog turnOff) {
        turnOff.setMessage(activity.getApplicationContext().getResources().getString(R.string.turning_output_off));
        turnOff.setIndeterminate(true);
        turnOff.setCancelable(false);
        turnOff.show();
        // The outputs screen may have closed before this post ran.
        View control = activity.findViewById(R.id.outputControl);
        if (control != null) {
            control.setVisibility(View.GONE);
        }
    }

    private void hideOffProgress(ProgressDialog turnOff) {
        turnOff.dismiss();
        notifyDataSetChanged();
    }

    /**
     * Same steps as turnOutputOn with the off call and off message: progress posted first, panel
     * call on this thread, dismiss and one marker removed in finally.
     */
    private void turnOutputOff(ProgressDialog turnOff, long outputId) {
        activity.runOnUiThread(()->{
            showTurningOffProgress(turnOff);
        });
        try {
            Output output = OutputRepository.Companion.getOutput(context.getApplicationContext(), outputId);
            outputManager = PanelController.getInstance();
            if (output != null) {
                outputManager.turnOffOutput(activity.getApplicationContext(), output.getOutputID());
            }
        } finally {
            activity.runOnUiThread(()->{
                hideOffProgress(turnOff);
            });
            //notify that task is complete
            pendingTasks.remove((byte)2);
        }
    }

}
