/*
 * Binds a list of LogRecord entries to rows of a history list. getView reuses recycled row views
 * through a holder kept in each view's tag, fills the four text fields from the record at that
 * position, tints alarm and emergency records, and sets a minimum row height from the screen
 * density. Every row is disabled, so the list only displays.
 */
package au.com.caltezo.ifob_control;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import au.com.caltezo.ifobcontrol.R;

import java.util.ArrayList;

import app.sitedata.LogRecord;

class HistoryListAdapter extends ArrayAdapter<LogRecord> {
    private final Context context;
    /**
     * Same list object handed to ArrayAdapter, which keeps it as its backing list, so changes made
     * through the adapter are seen by getView here.
     */
    private ArrayList<LogRecord> rows;

    HistoryListAdapter(Context context, ArrayList<LogRecord> values) {
        super(context, R.layout.history_list_row, values);
        this.context = context;
        this.rows = values;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        HistoryRowHolder holder = null;

        // A new row is inflated and its views looked up once; a recycled row brings its holder
        // back from the tag, so findViewById runs only for new rows.
        if (rowView == null) {
            // The cast needs the context passed to the constructor to be an Activity.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            rowView = inflater.inflate (R.layout.history_list_row, parent, false);
            holder = new HistoryRowHolder ();
            holder.seqNumView = rowView.findViewById (R.id.logRecSeqNum);
            holder.timeView = rowView.findViewById (R.id.logRecEventTime);
            holder.categoryView = rowView.findViewById (R.id.logRecCategory);
            holder.descriptionView = rowView.findViewById (R.id.logRecDescription);
            rowView.setTag (holder);
        } else {
            holder = (HistoryRowHolder) rowView.getTag ();
        }

        holder.seqNum = rows.get (position).getOriginSequence ();
        holder.seqNumView.setText (String.valueOf (rows.get (position).getOriginSequence ()));
        holder.timeView.setText (rows.get (position).getEventTime ());
        holder.descriptionView.setText (rows.get (position).getOriginDesc ());
        holder.categoryView.setText (rows.get (position).getSection ());

        // Both branches set the background and all three colours, because a recycled row still
        // carries the colours of the record it showed before.
        if ((rows.get (position).getCategory () == EventType.ZONE_ALARM.getCode ()) || (rows.get (position).getCategory () == EventType.EMERGENCY.getCode ())) {
            rowView.setBackgroundColor (context.getResources ().getColor (R.color.historyRedTransparent));
            holder.seqNumView.setTextColor (context.getResources ().getColor (R.color.orangeHistory));
            holder.timeView.setTextColor (context.getResources ().getColor (R.color.orangeHistory));
            holder.categoryView.setTextColor (context.getResources ().getColor (R.color.orangeHistory));
        } else {
            rowView.setBackgroundColor (context.getResources ().getColor (R.color.transparent));
            holder.seqNumView.setTextColor (context.getResources ().getColor (R.color.orangeLighter));
            holder.timeView.setTextColor (context.getResources ().getColor (R.color.orangeLighter));
            holder.categoryView.setTextColor (context.getResources ().getColor (R.color.orangeLighter));
        }

        DisplayMetrics disp = new DisplayMetrics ();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(disp);
        int density = disp.densityDpi;
        // Minimum height is densityDpi divided by 7, but never under 44: at 480 dpi it is 68, at
        // 160 dpi the 22 is raised to 44.
        int currentDefaultRowHeight = 44;
        density = density/7;
        if (density < currentDefaultRowHeight)
            rowView.setMinimumHeight(currentDefaultRowHeight);
        else
            rowView.setMinimumHeight(density);


        rowView.setFocusable(false);

        return rowView;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }


    //Holds the views of one history row
    private static class HistoryRowHolder {
        int seqNum;
        TextView seqNumView;
        TextView timeView;
        TextView categoryView;
        TextView descriptionView;
    }
}
