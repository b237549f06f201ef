/*
 * Shows contacts in a list with section headers placed from two counts. The first row after the
 * groups gets a header, and the first row after groups plus registered users gets another. filter
 * narrows the list by name or mobile number from a snapshot taken at construction, then recounts
 * both sizes so the headers follow the filtered list. A separate map holds a checked state per
 * key, which other code reads and writes through isChecked and setChecked.
 */
package com.norrorel.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrorel.R;
import com.norrorel.model.Contact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactListAdapter extends BaseAdapter {

	/**
	 * The caller's list, which filter clears and refills in place.
	 */
	public List<Contact>				contactList		= null;
	ArrayList<Contact>					selectedList	= null;
	public Context						context;
	/**
	 * Unfiltered snapshot that filter searches.
	 */
	public ArrayList<Contact>			contactsTempList;
	/**
	 * Checked state per key; isChecked reads a key that was never set as false.
	 */
	HashMap<String, Boolean>			mCheckStates;
	/**
	 * Count of group entries at the front of the list; together with registeredContactSize it
	 * fixes the positions of the headers.
	 */
	int									groupContactSize;
	int									registeredContactSize;
	/**
	 * Holder of the row most recently bound, shared across getView calls.
	 */
	ViewHolder							viewHolder;

	public ContactListAdapter(Context ctx, List<Contact> contactList, int groupSize, int registerdSize) {
		
		System.out.println("groupSize "+groupSize+" registerdSize***"+registerdSize);
		context = ctx;
		this.contactList = contactList;
		contactsTempList = new ArrayList<Contact>();
		contactsTempList.addAll(contactList);
		mCheckStates = new HashMap<String, Boolean>();
		selectedList = new ArrayList<Contact>();
		groupContactSize = groupSize;
		registeredContactSize = registerdSize;
	}


	

	/**
	 * Logs and then delegates; filter relies on this to redraw the list.
	 */
	@Override
	public void notifyDataSetChanged() {
		System.out.println("getView called ******");
		super.notifyDataSetChanged();
		
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewGroup) {
		
		// Only a new row is inflated and has its views cached in the tag; a recycled row reuses
		// the cached holder.
		if (view == null) {
			
			  view = ((Activity) context).getLayoutInflater().inflate(R.layout.contactitem, viewGroup, false);
  			Typeface semibold = Typeface.createFromAsset(context.getAssets(), "aileronsemibold.otf");
  			Typeface thinfont = Typeface.createFromAsset(context.getAssets(), "aileron-regular.otf");
  			viewHolder = new ViewHolder();
  			viewHolder.contactName = (TextView) view.findViewById(R.id.contactName);
  			viewHolder.contactName.setTypeface(semibold);
  			
  			viewHolder.contactMobileNumber = (TextView) view.findViewById(R.id.contactMobileNumber);
  			viewHolder.contactMobileNumber.setTypeface(thinfont);
  			viewHolder.header = (TextView)view.findViewById(R.id.header);
  			viewHolder.header.setTypeface(semibold);
  			viewHolder.headerLayout = (RelativeLayout)view.findViewById(R.id.headerLayout);
  			viewHolder.relativeRoot = (RelativeLayout)view.findViewById(R.id.relativeRoot);
  			
  			view.setTag(viewHolder);
  			
		}
		else
		{
			 viewHolder = (ViewHolder) view.getTag();
		}
	
		viewHolder.contactName.setText(contactList.get(position).getContactName());
		// Group entries show no mobile line; every other type shows "mobile: " followed by the
		// number.
		if(!contactList.get(position).getContactType().equalsIgnoreCase("group"))
		{
			viewHolder.contactMobileNumber.setText("mobile: "+ contactList.get(position).getContactMobileNumber());
		}
		else
		{
			viewHolder.contactMobileNumber.setText("");
		}
		
		// section headers: groups come first, then registered users, then other contacts
		if(position == groupContactSize)
		{
			
			// With no registered users both header positions fall on the same row, and "Contacts"
			// wins. For example, 2 groups and 0 users put "Contacts" at position 2, while 2 groups
			// and 3 users put "Users" at 2 and "Contacts" at 5.
			if(position == (groupContactSize+registeredContactSize))
			{
				viewHolder.headerLayout.setVisibility(View.VISIBLE);
				viewHolder.header.setText("Contacts");
				
			}
			else
			{
				viewHolder.headerLayout.setVisibility(View.VISIBLE);
				viewHolder.header.setText("Users");
			}
			
		}
		else if(position == (groupContactSize+registeredContactSize))
		{
			viewHolder.headerLayout.setVisibility(View.VISIBLE);
			viewHolder.header.setText("Contacts");
		}
		else
		{
			// A recycled row must hide its header explicitly, or it would keep the header from its
			// earlier position.
			viewHolder.headerLayout.setVisibility(View.GONE);
		}
		
	return view;
}

	private static class ViewHolder {
		public RelativeLayout relativeRoot;
		public TextView contactName;
		public TextView contactMobileNumber;
		public TextView createGroup;
		public TextView header;
		public RelativeLayout headerLayout;
		public CheckBox isContactSelected;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public Object getItem(int i) {
		return contactList.get(i);
	}

	@Override
	public int getCount() {
		return contactList.size();
	}

	/**
	 * Resets both counts and recounts them over the contacts kept: type "register" counts as a
	 * user, "group" as a group, and any other type counts as neither. Kept contacts stay in
	 * snapshot order, so the header positions still match an ordered snapshot. Empty text keeps
	 * everything, including contacts with a null name or number, which a non-empty search skips.
	 */
	public void filter(String charText) {
		this.registeredContactSize = 0;
		this.groupContactSize = 0;
		contactList.clear();
		System.out.println("filter contactsTempList.size()"+contactsTempList.size());
		if (charText.length() == 0) {
			contactList.addAll(contactsTempList);
			for (Contact cl : contactsTempList) {
				if (cl.getContactType().equalsIgnoreCase("register")) {
					this.registeredContactSize++;
				} else if (cl.getContactType().equalsIgnoreCase("group")) {
					this.groupContactSize++;
				}
			}
		} else {
			charText = charText.toLowerCase();
			for (Contact cl : contactsTempList) {
				// The name is matched ignoring case, while the number is matched against the
				// lowercased search text as typed.
				if (cl.getContactName() != null && cl.getContactMobileNumber() != null && (cl.getContactName().toLowerCase().contains(charText) || cl.getContactMobileNumber().contains(charText))) {
					contactList.add(cl);
					if (cl.getContactType().equalsIgnoreCase("register")) {
						this.registeredContactSize++;
					} else if (cl.getContactType().equalsIgnoreCase("group")) {
						this.groupContactSize++;
					}
				}

			}

		}
		notifyDataSetChanged();
	}

	/**
	 * A key that was never set returns false instead of null.
	 */
	public Boolean isChecked(String key) {
		Boolean isCheck = mCheckStates.get(key);
		if (isCheck == null) {
			isCheck = false;
		}
		return isCheck;
	}

	public void setChecked(String key, Boolean isChecked) {
		mCheckStates.put(key, isChecked);
		
	}
	public void updateView(boolean value, ArrayList<Contact> selectedList) {
	}
	public void groupHide(boolean hide) {
	}
	
}
