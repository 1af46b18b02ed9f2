/*
 * Binds a list of Trouble items into rows that show a device-type section header, a device label
 * with the trouble id, and a short description. getView reuses rows through a view holder. It maps
 * the item's device type to string resources twice, once for the header text and once for the row
 * label. It records the positions where the device type differs from the previous item, and only
 * those rows show the header. Those positions persist across getView calls until clearSeen runs.
 * Every row reports itself disabled, so the list is display-only.
 */
package au.com.caltezo.ifob_control;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.sitedata.Trouble;

import au.com.caltezo.ifobcontrol.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

class TroubleListAdapter extends ArrayAdapter<Trouble> {

	/**
	 * Caches the row's three TextViews so a recycled row skips findViewById. deviceNumber and
	 * deviceType hold the values of the item last bound to the row.
	 */
	private static class TroubleRowViewHolder {
		int deviceNumber, deviceType;
		TextView deviceText;
		TextView descriptionText;
		TextView sectionHeader;
	}
	
	final LinkedBlockingQueue<Byte> pendingOps;
	/**
	 * Record, in binding order, the zone ids and the positions that start a zone id. Both lists only
	 * grow, so clearSeen must run when the items change, or headers stay at old positions.
	 */
	private final ArrayList<Integer> seenTypes;
    private final ArrayList<Integer> sectionHeaderPositions;

	ExecutorService executor;
	private boolean resetPending;
	/**
	 * The same list object is passed to super, and getView reads rows straight from this field.
	 */
	private ArrayList<Trouble> items;
	private final Context context;

	TroubleListAdapter(Context context, ArrayList<Trouble> items) {
		super(context, R.layout.troubles_with_section_list_row, items);
		seenTypes = new ArrayList<>();
        sectionHeaderPositions = new ArrayList<>();
		this.context = context;
		this.items = items;
		resetPending = false;

		executor = Executors.newSingleThreadExecutor();
		pendingOps = new LinkedBlockingQueue<>();
	}

	/**
	 * Interrupts running tasks and drops queued ones. The field is null afterwards, so call this
	 * at most once.
	 */
	void shutdownExecutor() {
		executor.shutdownNow();
		executor = null;
	}

	void clearSeen() {
        seenTypes.clear();
        sectionHeaderPositions.clear();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		int deviceType;
		TroubleRowViewHolder viewHolder;
		View rowView;
		// A new row is inflated and tagged with a fresh holder. A recycled row brings back the
		// holder it was tagged with earlier.
		if (convertView == null) {
			rowView = ((Activity) context).getLayoutInflater().inflate(R.layout.troubles_with_section_list_row, parent, false);
			viewHolder = new TroubleRowViewHolder();
			viewHolder.deviceText = rowView.findViewById(R.id.troubleDevice);
			viewHolder.descriptionText = rowView.findViewById(R.id.troubleDescription);
			viewHolder.sectionHeader = rowView.findViewById(R.id.troubleSectionHeader);
			rowView.setTag(viewHolder);
		} else {
			rowView = convertView;
			viewHolder = (TroubleRowViewHolder) rowView.getTag();
		}

		// A new DisplayMetrics holds zeros until filled from the default display. With a null
		// context, densityDpi stays 0 and the minimum height falls back to 44.
		DisplayMetrics metrics = new DisplayMetrics();
		// A single space acts as the "no label" value. An unknown device type keeps it, and the
		// deviceText check further down hides any label equal to it.
		String deviceStr = " ";

		if (context != null) {
			((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		}

		if (this.items != null && position <= this.items.size()) {
			Trouble item = this.items.get(position);
			if (item != null) {
				// The id is copied only when it is non-null, so a recycled holder can keep the
				// previous row's number.
				if (item.getTroubleID() != null) {
					viewHolder.deviceNumber = item.getTroubleID();
				}

				// When the device is null, none of the header, label or description is set for
				// this row.
				if (item.getTroubleDevice() != null) {
					deviceType = item.getTroubleDevice();
					viewHolder.deviceType = deviceType;

					if (context != null) {
						// The first chain picks only the section header text. A system fault still
						// gets a header here, while an unknown type leaves the header as a blank
						// space.
						if (deviceType == DeviceType.DETY_ZONE.getTypeId()) {
							deviceStr = context.getResources().getString(R.string.device_description_zone);
						} else if (deviceType == DeviceType.DETY_FAULT.getTypeId()) {
							deviceStr = context.getResources().getString(R.string.device_description_system);
						} else if (deviceType == DeviceType.DETY_OUTPUT.getTypeId()) {
							deviceStr = context.getResources().getString(R.string.device_description_output);
						} else if (deviceType == DeviceType.DETY_ZONEX.getTypeId()) {
							deviceStr = context.getResources().getString(R.string.device_description_zone_expander);
						} else if (deviceType == DeviceType.DETY_PSUPPLY.getTypeId()) {
							deviceStr = context.getResources().getString(R.string.device_description_power_supply);
						} else if (deviceType == DeviceType.DETY_UNIX.getTypeId()) {
							deviceStr = context.getResources().getString(R.string.device_description_universal_expander);
						} else if (deviceType == DeviceType.DETY_DOOR.getTypeId()) {
							deviceStr = context.getResources().getString(R.string.device_description_door);
						} else if (deviceType == DeviceType.DETY_OUTPUTX.getTypeId()) {
							deviceStr = context.getResources().getString(R.string.device_description_output_expander);
						} else if (deviceType == DeviceType.DETY_CODEPAD.getTypeId()) {
							deviceStr = context.getResources().getString(R.string.device_description_keypad);
						} else if (deviceType == DeviceType.DETY_RTC.getTypeId()) {
							deviceStr = context.getResources().getString(R.string.device_description_real_time_clock);
						} else if (deviceType == DeviceType.DETY_GSM.getTypeId()) {
							deviceStr = context.getResources().getString(R.string.device_description_gsm);
						} else if (deviceType == DeviceType.DETY_RF_BUS_RECEIVER.getTypeId()) {
							deviceStr = context.getResources().getString(R.string.device_description_rf_bus_receiver);
						}

						if (viewHolder.sectionHeader != null) {
							viewHolder.sectionHeader.setText(deviceStr);
						}
					}

					// The header goes to the first row of each zone id, whatever order rows are bound in.
					if (seenTypes != null && (position == 0 || items.get(position - 1).getTroubleDevice() != deviceType) && !sectionHeaderPositions.contains(position)) {
						// Each position is recorded at most once. For example, device types 3, 3,
						// 5 give header positions 0 and 2, and rebinding position 2 on scroll
						// finds it already listed.
						seenTypes.add(deviceType);
                        if (sectionHeaderPositions != null) {
                            sectionHeaderPositions.add(position);
                        }
					}

					// A row shows its header only if its position was recorded. Every other row
					// sets the header GONE, so a recycled header row does not carry its header
					// into a non-header position.
					if (viewHolder.sectionHeader != null && sectionHeaderPositions != null) {
						if (sectionHeaderPositions.contains(position)) {
							if (position != 0) {
								ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) viewHolder.sectionHeader.getLayoutParams();
								if (marginParams != null) {
									// The 10 dp gap separates a new section from the rows above
									// it. At a density of 2.0 it becomes 20 pixels, and with
									// unfilled metrics it becomes 0.
									marginParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, metrics);
									viewHolder.sectionHeader.setLayoutParams(marginParams);
								}
							} else {
								ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) viewHolder.sectionHeader.getLayoutParams();
								if (marginParams != null) {
									// The first header sits flush with the top of the list, so its
									// margin is reset to zero in case this view was recycled from
									// a lower header row.
									marginParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, metrics);
									viewHolder.sectionHeader.setLayoutParams(marginParams);
								}
							}
							viewHolder.sectionHeader.setVisibility(View.VISIBLE);
						} else {
							viewHolder.sectionHeader.setVisibility(View.GONE);
						}
					}

					if (items != null && position == items.size() && resetPending) {
						resetPending = false;
					}

					// The second chain builds the row label as the type description, a space and
					// the trouble id. A system fault is set back to the blank space so its label
					// is hidden, since the header already names it.
					if (context != null) {
						if (deviceType == DeviceType.DETY_ZONE.getTypeId()) {
							deviceStr = context.getResources().getString(R.string.device_description_zone) + " " + item.getTroubleID();
						} else if (deviceType == DeviceType.DETY_FAULT.getTypeId()) {
							deviceStr = " ";
						} else if (deviceType == DeviceType.DETY_OUTPUT.getTypeId()) {
							deviceStr = context.getResources().getString(R.string.device_description_output) + " " + item.getTroubleID();
						} else if (deviceType == DeviceType.DETY_ZONEX.getTypeId()) {
							deviceStr = context.getResources().getString(R.string.device_description_zone_expander) + " " + item.getTroubleID();
						} else if (deviceType == DeviceType.DETY_PSUPPLY.getTypeId()) {
							deviceStr = context.getResources().getString(R.string.device_description_power_supply) + " " + item.getTroubleID();
						} else if (deviceType == DeviceType.DETY_UNIX.getTypeId()) {
							deviceStr = context.getResources().getString(R.string.device_description_universal_expander) + " " + item.getTroubleID();
						} else if (deviceType == DeviceType.DETY_DOOR.getTypeId()) {
							deviceStr = context.getResources().getString(R.string.device_description_door) + " " + item.getTroubleID();
						} else if (deviceType == DeviceType.DETY_OUTPUTX.getTypeId()) {
							deviceStr = context.getResources().getString(R.string.device_description_output_expander) + " " + item.getTroubleID();
						} else if (deviceType == DeviceType.DETY_CODEPAD.getTypeId()) {
							deviceStr = context.getResources().getString(R.string.device_description_keypad) + " " + item.getTroubleID();
						} else if (deviceType == DeviceType.DETY_RTC.getTypeId()) {
							deviceStr = context.getResources().getString(R.string.device_description_real_time_clock) + " " + item.getTroubleID();
						} else if (deviceType == DeviceType.DETY_GSM.getTypeId()) {
							deviceStr = context.getResources().getString(R.string.device_description_gsm) + " " + item.getTroubleID();
						} else if (deviceType == DeviceType.DETY_RF_BUS_RECEIVER.getTypeId()) {
							deviceStr = context.getResources().getString(R.string.device_description_rf_bus_receiver) + " " + item.getTroubleID();
						}

						if (viewHolder.deviceText != null) {
							viewHolder.deviceText.setText(deviceStr);
							// The label is hidden, not just blanked, so a fault row takes up no
							// space for an empty device line.
							if (deviceStr.equals(" ")) {
								viewHolder.deviceText.setVisibility(View.GONE);
							} else {
								viewHolder.deviceText.setVisibility(View.VISIBLE);
							}
						}

					}

					// A null description clears the text a recycled row still shows.
					if (viewHolder.descriptionText != null) {
						viewHolder.descriptionText.setText(item.getTroubleShortDesc());
					}
				}
			}
		}

		// densityDpi / 7 gives a minimum height in pixels with a floor of 44. For example, 320 dpi
		// gives 45 pixels, and 240 dpi gives 34, which is raised to 44.
		if (metrics.densityDpi / 7 < 44) {
			rowView.setMinimumHeight(44);
		} else {
			rowView.setMinimumHeight(metrics.densityDpi / 7);
		}

		return rowView;
	}

	@Override
	public boolean isEnabled(int position) {
		// Every position is disabled, so no row can be selected or clicked.
		return false;
	}

}
