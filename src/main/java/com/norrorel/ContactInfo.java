/*
 * Activity that builds its layout in code: a vertical LinearLayout with a larger name line above
 * the number line, both read from the starting Intent's string extras. A missing extra sets null
 * text, which the TextView shows as empty.
 */
package com.norrorel;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the "name" and "number" extras it is started with (OneTwoOneChatDetails' header).
 */
public class ContactInfo extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(32, 32, 32, 32);

		TextView name = new TextView(this);
		name.setTextSize(22);
		name.setText(getIntent().getStringExtra("name"));
		TextView number = new TextView(this);
		number.setTextSize(18);
		number.setText(getIntent().getStringExtra("number"));

		layout.addView(name);
		layout.addView(number);
		setContentView(layout);
	}
}
