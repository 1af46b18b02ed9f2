/*
 * Binds each Message to a row that shows its text with <br> turned into line breaks, a time of
 * day, a date header or a thin divider, and an alarm highlight. Times are parsed from a
 * "yyyy-MM-dd HH:mm:ss" stamp read as UTC. A row shows the date header ("Today" or a weekday date)
 * only when its stored day differs from the previous row's, so same-day messages group under one
 * header. That choice is cached per position in separators, and resetSeparators drops the cache
 * when the list changes.
 */
package au.com.caltezo.ifob_control;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import au.com.caltezo.ifobcontrol.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.sitedata.Message;

class MessagesListAdapter extends ArrayAdapter<Message> {

    private final Context context;
    private ArrayList<Message> messages;
    /**
     * Per-position cache of the header decision: 0 means not decided yet, 1 means show the
     * divider, 2 means show the date header; indices match positions in messages.
     */
    private int[] separators;

    MessagesListAdapter(Context context, ArrayList<Message> messages) {
        super(context, R.layout.messages_list_row, messages);
        this.context = context;
        this.messages = messages;
        if(messages.size()!=0) {
            this.separators = new int[getCount()];
        } else {
            this.separators = new int[0];
        }
    }


    /**
     * Cached decisions are keyed by position, so after an insert or removal they would land on the
     * wrong rows; rebuilding sets every entry back to 0, so each row is decided again on its next
     * bind.
     */
    void resetSeparators () {
        if(messages.size()!=0) {
            this.separators = new int[getCount()];
        } else {
            this.separators = new int[0];
        }
    }
        
    /**
     * Stored in the row's tag so a recycled row reuses its looked-up views instead of calling
     * findViewById again.
     */
    private static class MessageViewHolder {
        TextView messageText;
        TextView timeText;
        TextView separatorText;
        View divider;
        long messageId;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public View getView(int position, final View convertView, ViewGroup parent) {
        View rowView;
        MessageViewHolder messageViewHolder;
        // Rebuilding the cache here discards every decision, which are then taken again as rows
        // are bound.
        if(position>separators.length) {
            if(messages.size()!=0) {
                this.separators = new int[getCount()];
            } else {
                this.separators = new int[0];
            }
        }
        if (convertView == null) {
            //create new views
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            rowView = inflater.inflate(R.layout.messages_list_row, parent, false);
            //Configure view holder
            messageViewHolder = new MessageViewHolder();
            messageViewHolder.messageText = rowView.findViewById(R.id.messageText);
            messageViewHolder.timeText = rowView.findViewById(R.id.messageTimeText);
            messageViewHolder.separatorText = rowView.findViewById(R.id.separator);
            messageViewHolder.divider = rowView.findViewById(R.id.messageDivider);
            rowView.setTag(messageViewHolder);
        } else {
            //recycle existing views
            rowView = convertView;
            //get view holder back
            messageViewHolder = (MessageViewHolder) rowView.getTag();
        }
        //put content
        messageViewHolder.messageId = messages.get(position).getId();
        messageViewHolder.messageText.setText((messages.get(position).getContent()).replace("<br>", "\n")); //replace the html line breaks to display as line breaks (not as string)
        //date and time
        SimpleDateFormat timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // The stored stamp is read as UTC, and the time below is formatted in UTC too, so the
        // clock time shown equals the stored one; a stored 14:05:00 shows as "2:05 PM" in an
        // English locale.
        timeStamp.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Locale userLocale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                userLocale = Resources.getSystem().getConfiguration().getLocales().get(0);
            } else {
                //noinspection deprecation
                userLocale = Resources.getSystem().getConfiguration().locale;
            }
            Date timeValue = timeStamp.parse(messages.get(position).getMessageDateTime());
            if (timeValue != null) {
                SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", userLocale);
                timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                String time = timeFormat.format(timeValue);
                messageViewHolder.timeText.setText(time);
                //set up a separator
                SimpleDateFormat dateStamp = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                dateStamp.setTimeZone(TimeZone.getDefault());
                // Parsing only the date part gives the stored day's local midnight, so isToday sees
                // the stored day in any time zone, and rows on the same day compare equal below.
                Date dateValue = dateStamp.parse(messages.get(position).getMessageDateTime());
                String date;
                // isToday compares against the device's current date, so a header showing "Today"
                // changes to a full date once the day has passed and the row is bound again.
                if (DateUtils.isToday(dateValue.getTime())) {
                    date = context.getString(R.string.today);
                } else {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("EEE dd MMM, yyyy", userLocale);
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    date = dateFormat.format(timeValue);
                }
                messageViewHolder.separatorText.setText(date);
                //set up a separators
                if (position >= separators.length) {
                    this.separators = new int[getCount()];
                }
                // Only a 0 entry does the comparison; 1 and 2 replay the stored choice. For rows 0
                // and 1 on one day and row 2 on the next, the cache becomes 2, 1, 2.
                switch (separators[position]) {
                    case 0:
                        if (position == 0) {
                            messageViewHolder.separatorText.setVisibility(View.VISIBLE);
                            messageViewHolder.divider.setVisibility(View.GONE);
                            separators[position] = 2;
                        } else {
                            // The previous row's stamp is parsed the same way, to local midnight
                            // of its stored day, so equal Dates mean the same stored day.
                            Date dateValuePrev = dateStamp.parse(messages.get(position - 1).getMessageDateTime());
                            if (dateValue.equals(dateValuePrev)) {
                                messageViewHolder.separatorText.setVisibility(View.GONE);
                                messageViewHolder.divider.setVisibility(View.VISIBLE);
                                separators[position] = 1;
                            } else {
                                messageViewHolder.separatorText.setVisibility(View.VISIBLE);
                                messageViewHolder.divider.setVisibility(View.GONE);
                                separators[position] = 2;
                            }
                        }
                        break;
                    case 1:
                        messageViewHolder.separatorText.setVisibility(View.GONE);
                        messageViewHolder.divider.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        messageViewHolder.separatorText.setVisibility(View.VISIBLE);
                        messageViewHolder.divider.setVisibility(View.GONE);
                        break;
                }
            }
        } catch (ParseException | NullPointerException e) {
            messageViewHolder.separatorText.setVisibility(View.GONE);
            // A recycled row would otherwise keep the previous message's time and divider.
            messageViewHolder.timeText.setText("");
            messageViewHolder.divider.setVisibility(View.VISIBLE);
        }
        // Both branches set colours, because recycled rows would otherwise keep an alarm row's
        // highlight.
        if (messages.get(position).getIsAlarm()) {
            rowView.setBackgroundColor(context.getResources().getColor(R.color.historyRedTransparent));
            messageViewHolder.timeText.setTextColor(context.getResources().getColor(R.color.orangeHistory));
        } else {
            rowView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            messageViewHolder.timeText.setTextColor(context.getResources().getColor(R.color.orange1));
        }
        //set minimum row height from the screen density
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Minimum row height in pixels is the density divided by 7, at least 44: 480 dpi gives 68,
        // while 160 dpi gives 22 and is raised to 44.
        int minSize = dm.densityDpi / 7;
        if (minSize < 44) {
            rowView.setMinimumHeight(44);
        } else {
            rowView.setMinimumHeight(minSize);
        }
        // The row itself takes no focus.
        rowView.setFocusable(false);
        return rowView;
    }

    /**
     * Rows are display only and cannot be selected as list items.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

}
