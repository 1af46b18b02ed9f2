/*
 * Supplies the navigation drawer list with one row per NavigationItem, showing its icon and label.
 * getView inflates a row only when no recycled view is offered, and keeps the row's two child
 * views in a ViewHolder on the view's tag so reused rows are refilled without new lookups.
 */
package au.com.caltezo.ifob_control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.caltezo.ifobcontrol.R;

import java.util.ArrayList;

/**
 * An adapter for drawing the navigation drawer items
 */
class NavigationDrawerAdapter extends ArrayAdapter<NavigationItem> {

  private final ArrayList<NavigationItem> items;
  private final LayoutInflater inflater;

  public NavigationDrawerAdapter(
      Context context,
      LayoutInflater inflater,
      ArrayList<NavigationItem> items
  ) {
    super(context,R.layout.navigation_drawer_list_item,items);
    this.items = items;
    this.inflater = inflater;
  }

  @Override
  public View getView(
      int position,
      View convertView,
      ViewGroup parent
  ) {
    View view = convertView;
    ViewHolder viewHolder;
    if (view == null) {
      // attachToRoot is false, which leaves adding the row to the list view.
      view = inflater.inflate(R.layout.navigation_drawer_list_item,parent,false);
      viewHolder = new ViewHolder();
      viewHolder.icon = view.findViewById(R.id.navmenuitem_icon);
      viewHolder.label = view.findViewById(R.id.navmenuitem_label);
      // The else branch reads this tag back, so every view this adapter recycles must have been
      // built in this branch.
      view.setTag(viewHolder);
    } else {
      viewHolder = (ViewHolder)view.getTag();
    }
    viewHolder.icon.setImageDrawable(items.get(position).icon);
    viewHolder.label.setText(items.get(position).label);
    return view;
  }

  static class ViewHolder {
    ImageView icon;
    TextView  label;
  }
}
