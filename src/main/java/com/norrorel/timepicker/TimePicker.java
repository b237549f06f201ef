/*
 * Horizontal LinearLayout whose three NumberPicker children are added in constructor order: hour,
 * minute, second. setTime and the getters go straight to each picker's value, so nothing else
 * holds the time.
 */
package com.norrorel.timepicker;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * Three NumberPickers side by side: hour of day (0-23), minute and second (0-59).
 */
public class TimePicker extends LinearLayout {

	private final NumberPicker hour, minute, second;

	public TimePicker(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		hour = addPicker(context, 23);
		minute = addPicker(context, 59);
		second = addPicker(context, 59);
	}

	/**
	 * Every picker starts at 0; width 0 with weight 1 makes the three share the row equally, each
	 * taking a third.
	 */
	private NumberPicker addPicker(Context context, int max) {
		NumberPicker picker = new NumberPicker(context);
		picker.setMinValue(0);
		picker.setMaxValue(max);
		addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		return picker;
	}

	public void setTime(int hourOfDay, int minutes, int seconds) {
		hour.setValue(hourOfDay);
		minute.setValue(minutes);
		second.setValue(seconds);
	}

	public int getCurrentHour() {
		return hour.getValue();
	}

	public int getCurrentMinute() {
		return minute.getValue();
	}

	public int getCurrentSeconds() {
		return second.getValue();
	}
}
