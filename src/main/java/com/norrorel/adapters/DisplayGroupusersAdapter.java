/*
 * Lists group members, showing a display name above each member's raw user name. Display names
 * come from a number-to-name map taken once from the application's contacts data at construction.
 * The row whose shortened user name equals the stored "userName" preference is labelled as the
 * admin instead.
 */
package com.norrorel.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norrorel.LeoForceApplication;
import com.norrorel.R;
import com.norrorel.model.GroupUser;
import com.norrorel.utils.Utils;

import java.util.HashMap;
import java.util.List;

public class DisplayGroupusersAdapter extends ArrayAdapter<GroupUser>{
	private List<GroupUser> userList;

	/**
	 * Null when no contacts data existed at construction; lookups then fall back to the shortened
	 * user name.
	 */
	HashMap<String, String> hashNames = null;

	private Context ctx;
	

	public DisplayGroupusersAdapter(Context context, int textViewResourceId, List<GroupUser> objects) {
		super(context, textViewResourceId, objects);
		
		this.userList = objects;
		this.ctx=context;
		
		// Read only here, so contacts data that appears later is not used by this adapter.
		if(LeoForceApplication.getDataController().getContactsDTO()!=null){
			hashNames= LeoForceApplication.getDataController().getContactsDTO().getHasgNames();
		}
	}

	private static class ViewHolder {
		public TextView contactName;
		public TextView contactMobileNumber;
	}

	private ViewHolder viewHolder;
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			convertView = ((Activity) ctx).getLayoutInflater().inflate(R.layout.displaygroupuserslayout, parent, false);
			viewHolder = new ViewHolder();

			viewHolder.contactName = (TextView) convertView.findViewById(R.id.userName);
			viewHolder.contactMobileNumber = (TextView) convertView.findViewById(R.id.userContact);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// The stored "userName" preference is compared against the last-10 form, e.g.
		// "+919876543210" gives "9876543210"; a shorter user name is compared whole.
		String userName=userList.get(position).getUserName();
		String userLoggedIn=Utils.getStringPref(ctx, "userName");
		// Compare on the last 10 digits of the number
		if(userName.length() > 10)
			userName=userName.substring(userName.length() - 10);
		
		// Case-insensitive comparison against the preference as stored, with no shortening applied
		// to the preference.
		if(!userName.equalsIgnoreCase(userLoggedIn)){
			
			// The lookup key is the shortened name, e.g. "9876543210", and that same shortened
			// form is shown when there is no entry.
			if(hashNames!=null && hashNames.containsKey(userName) ){
				viewHolder.contactName.setText(hashNames.get(userName));
			}else{
				viewHolder.contactName.setText(userName);
			}
			

		}else{
			
			
			// This label goes on whichever row matches the logged-in user; no role field of
			// GroupUser is read.
			viewHolder.contactName.setText("You "+ "(Group Admin)");
		}
		
		// The second line always shows the full user name, never the shortened one.
		viewHolder.contactMobileNumber.setText(userList.get(position).getUserName());
		
		return convertView;
	}

	@Override
	public int getCount() {
		
		return userList.size();
	}

}
