/*
 * Shows the stored user name and a default expiry setting, and wires three rows of the settings
 * layout to actions. Expiry is stored as a string count of minutes under "defaultExpiryTime" and
 * shown as a readable label. The label is set once when the view is built and again whenever a
 * choice is made in the picker dialog. The other two rows open an about screen or a dialog for
 * inviting others by a share sheet or SMS.
 */
package com.norrorel;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrorel.utils.Utils;

/**
 * Settings screen fragment; its view is built entirely in onCreateView.
 */
public class SettignsFragment extends Fragment {
	RelativeLayout about;
	/**
	 * Kept as a field, not a local, because the expiry dialog's listener rewrites it long after
	 * onCreateView has returned.
	 */
	TextView defaultExpiry;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public @Nullable
	View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.settings, container, false);
		RelativeLayout tellafriend = (RelativeLayout) view.findViewById(R.id.tellafriend);
		RelativeLayout expiryLayout = (RelativeLayout) view.findViewById(R.id.expiery);
		
		about = (RelativeLayout) view.findViewById(R.id.about);
		
		TextView userName = (TextView) view.findViewById(R.id.userName);
		defaultExpiry = (TextView) view.findViewById(R.id.defaultExpiry);

		String userNameS = Utils.getStringPref(getActivity(), "userName");
		userName.setText(userNameS);
		
		// The stored value is minutes, so each label is a unit conversion: 60 is "1 Hour", 1440
		// (24 × 60) is "1 Day", 10080 (7 × 1440) is "7 Days" and 21600 (15 × 1440) is "15 Days". A
		// value matching none of the eight cases leaves whatever text the layout gave the view.
		String expiryTime = Utils.getStringPref(getActivity(), "defaultExpiryTime");
		if(expiryTime.equalsIgnoreCase("1")){
			defaultExpiry.setText("1 Minute");
		}else if(expiryTime.equalsIgnoreCase("10")){
			defaultExpiry.setText("10 Minutes");
		}else if(expiryTime.equalsIgnoreCase("15")){
			defaultExpiry.setText("15 Minutes");
		}else if(expiryTime.equalsIgnoreCase("30")){
			defaultExpiry.setText("30 Minutes");
		}else if(expiryTime.equalsIgnoreCase("60")){
			defaultExpiry.setText("1 Hour");
		}else if(expiryTime.equalsIgnoreCase("1440")){
			defaultExpiry.setText("1 Day");
		}else if(expiryTime.equalsIgnoreCase("10080")){
			defaultExpiry.setText("7 Days");
		}else if(expiryTime.equalsIgnoreCase("21600")){
			defaultExpiry.setText("15 Days");
		}

		about.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Fragment about = new AboutFragment();
				// Adding the replace to the back stack lets Back return to this settings screen
				// instead of leaving the activity.
				getFragmentManager().beginTransaction()
				.replace(R.id.fragmentContainer, about)
				.addToBackStack(null).commit();

			}
		});		
		
		tellafriend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("")
				.setItems(R.array.telltofirend_array, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 opens a plain-text share chooser and item 1 opens the SMS
						// composer with the invite text prefilled. Any other index does nothing.
						if(which == 0){
							Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "BUNI, Download this cool app now !!!");
							sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.invite_msg_text));

							startActivity(Intent.createChooser(sharingIntent, ""));
						}
						else if(which == 1){

							Intent sendIntent = new Intent(Intent.ACTION_VIEW);
							sendIntent.setType("vnd.android-dir/mms-sms");
							sendIntent.putExtra("sms_body", getResources().getString(R.string.invite_msg_text)); 
							startActivity(sendIntent);  
						}
					} 
				});
				builder.create().show();
			}
		});

		expiryLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.expiry_text)
				.setItems(R.array.time_array, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(which == 0){
							// Each branch saves the minute count first and then updates the label,
							// so the screen matches what the next onCreateView will read back.
							Utils.saveStringPref(getActivity(), "defaultExpiryTime", "1");
							defaultExpiry.setText("1 Minute");
						}
						else if(which == 1){

							Utils.saveStringPref(getActivity(), "defaultExpiryTime", "10");
							defaultExpiry.setText("10 Minutes");
						}
						else if(which == 2){
							Utils.saveStringPref(getActivity(), "defaultExpiryTime", "15");
							defaultExpiry.setText("15 Minutes");
						}
						else if(which == 3){
							Utils.saveStringPref(getActivity(), "defaultExpiryTime", "30");
							defaultExpiry.setText("30 Minutes");
						}
						else if(which == 4){
							Utils.saveStringPref(getActivity(), "defaultExpiryTime", "60");
							defaultExpiry.setText("1 Hour");
						}
						else if(which == 5){
							Utils.saveStringPref(getActivity(), "defaultExpiryTime", "1440");
							defaultExpiry.setText("1 Day");
						}
						else if(which == 6){
							Utils.saveStringPref(getActivity(), "defaultExpiryTime", "10080");
							defaultExpiry.setText("7 Days");
						}
						else if(which == 7){
							Utils.saveStringPref(getActivity(), "defaultExpiryTime", "21600");
							defaultExpiry.setText("15 Days");
						}
					} 
				});
				builder.create().show();
			}
		});

		return view;
	}
}
