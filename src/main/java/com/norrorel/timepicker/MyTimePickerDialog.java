/*
 * AlertDialog that wraps a TimePicker seeded with the given hour, minute and second. Only the
 * positive button is added; its click reads all three picker values at that moment and passes
 * them, with the picker, to the callback, so cancelling or dismissing the dialog never calls it.
 */
package com.norrorel.timepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Picks hour, minute and second; the Set button hands them to the listener. The hour is always
 * shown as hour of day (0-23), so is24HourView changes nothing.
 */
public class MyTimePickerDialog extends AlertDialog {

	/**
	 * hourOfDay arrives in 0-23, minute and seconds in 0-59, the ranges TimePicker gives its
	 * pickers.
	 */
	public interface OnTimeSetListener {
		void onTimeSet(TimePicker view, int hourOfDay, int minute, int seconds);
	}

	public MyTimePickerDialog(Context context, final OnTimeSetListener callBack, int hourOfDay,
			int minute, int seconds, boolean is24HourView) {
		super(context);
		final TimePicker timePicker = new TimePicker(context);
		timePicker.setTime(hourOfDay, minute, seconds);
		setView(timePicker);
		setButton(BUTTON_POSITIVE, "Set", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				callBack.onTimeSet(timePicker, timePicker.getCurrentHour(),
						timePicker.getCurrentMinute(), timePicker.getCurrentSeconds());
			}
		});
	}
}
