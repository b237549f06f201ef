/*
 * Shows contacts as rows, each with a checkbox, and tracks which contacts are selected. The list
 * shown is the one passed to the constructor, and filter rebuilds it in place from a copy taken at
 * construction. Check state is kept per mobile number in a map, so a recycled row or a filtered
 * list shows the right box. Each click updates that map and selectedList, then passes selectedList
 * to updateSelectedList, with true when it is non-empty.
 */
package com.norrorel.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrorel.R;
import com.norrorel.model.Contact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactListAdapterCompose extends BaseAdapter {
	
	/**
	 * Holds the caller's list itself, so filter's clear and addAll change the caller's list as
	 * well.
	 */
	public List<Contact> contactList = null;
	public Context context;
	/**
	 * Full snapshot taken at construction and used as the source for every filter pass; contacts
	 * added to contactList later never come back after a filter.
	 */
	public ArrayList<Contact> contactsTempList;
	/**
	 * Keyed by mobile number, so two contacts with the same number share one checkbox state; a
	 * missing key reads as unchecked.
	 */
	HashMap<String, Boolean> mCheckStates ;
	/**
	 * Reassigned on each getView call, so it only refers to the row currently being bound.
	 */
	ViewHolder viewHolder;
	/**
	 * Selected contacts in click order; the same list object is handed to updateSelectedList on
	 * every click.
	 */
	ArrayList<Contact> selectedList  = null;
		
	public ContactListAdapterCompose(Context context, List<Contact> contactList ) {
		this.context = context;
		this.contactList= contactList;
		contactsTempList = new ArrayList<Contact>();
		contactsTempList.addAll(contactList);
		mCheckStates = new HashMap<String, Boolean>();
		selectedList = new ArrayList<Contact>();
	}

	@Override
	public long getItemId(int i) {
		// Every row reports id 0.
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

	@Override
	public View getView(final int position, View view, ViewGroup viewGroup) {
		
		// A null view means nothing to recycle, so the layout is inflated and its child views are
		// cached in a holder stored as the tag.
		if (view == null) {

			view = ((Activity) context).getLayoutInflater().inflate(R.layout.contact_list_item_compose, viewGroup, false);
			viewHolder = new ViewHolder();
			viewHolder.contactName = (TextView) view.findViewById(R.id.contactName);
			viewHolder.contactMobileNumber = (TextView) view.findViewById(R.id.contactMobileNumber);
			viewHolder.appUser = (ImageView) view.findViewById(R.id.appUser);
			viewHolder.unregisterUser = (ImageView) view.findViewById(R.id.unregisterUser);
			viewHolder.isContactSelected = (CheckBox) view.findViewById(R.id.isContactSelected);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		viewHolder.contactName.setText(contactList.get(position).getContactName());
		viewHolder.contactMobileNumber.setText("mobile: "+ contactList.get(position).getContactMobileNumber());
		
		// A recycled row still shows the previous row's check, so the box is reset from the map
		// for this row's number.
		viewHolder.isContactSelected.setChecked(isChecked(contactList.get(position).getContactMobileNumber()));
		// Each bind installs a fresh listener, replacing the one set for the row's previous
		// position.
		viewHolder.isContactSelected.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
				CheckBox check = (CheckBox) v;
				setChecked(contactList.get(position).getContactMobileNumber(), check.isChecked());
				System.out.println("check.isChecked() ***"+check.isChecked());
				if(check.isChecked()){
				System.out.println("contact added ***");
	
				// Contacts are added without a duplicate check; unchecking removes one entry
				// matched by equals.
				selectedList.add(contactList.get(position));
				}else{
					if(selectedList.contains(contactList.get(position))){
						System.out.println("contact added ***");
						selectedList.remove(contactList.get(position));
					}
				}
				// Reports true while at least one contact is selected and false once the last one
				// is unchecked.
				if(selectedList != null && selectedList.size() > 0){
					System.out.println("selectedList ***"+selectedList.size());
					updateSelectedList(true, selectedList);
				}else{
					System.out.println("else selectedList ***");
					updateSelectedList(false, selectedList);
				}
		}
			
		});
		
		// The type is compared case-insensitively; any other value leaves both icons as the
		// recycled row had them.
		if (contactList.get(position).contactType.equalsIgnoreCase("register")) {
			viewHolder.appUser.setVisibility(View.VISIBLE);
			viewHolder.unregisterUser.setVisibility(View.GONE);
		} else if (contactList.get(position).contactType.equalsIgnoreCase("unregister")) {
			viewHolder.unregisterUser.setVisibility(View.VISIBLE);
			viewHolder.appUser.setVisibility(View.GONE);
		}
		return view;
	}

	private static class ViewHolder {
		public TextView contactName;
		public TextView contactMobileNumber;
		public ImageView appUser, unregisterUser;
		public CheckBox isContactSelected;
		

	}

	/**
	 * Lowercases the query, then matches names case-insensitively and numbers as a plain
	 * substring, so "ann" matches "Anna" and "44" matches any number containing 44. A non-empty
	 * query drops contacts whose name or number is null, while an empty query restores all of
	 * them.
	 */
	public void filter(String charText) {
		charText = charText.toLowerCase();
		contactList.clear();
		System.out.println("filter contactsTempList.size()"
				+ contactsTempList.size());
		if (charText.length() == 0) {
			contactList.addAll(contactsTempList);
		} else {
			for (Contact cl : contactsTempList) {
				if ((cl.getContactName() != null && cl.getContactMobileNumber() != null)) {
					if ((cl.getContactName().toLowerCase().contains(charText))
							|| cl.getContactMobileNumber().contains(charText))
						contactList.add(cl);
				}
			}
		}
		notifyDataSetChanged();
	}
	
	 /**
	  * Returns false for a number that has never been set.
	  */
	 public Boolean isChecked(String key){
		 
		 System.out.println("key ***"+key);
		 
		 Boolean isCheck = mCheckStates.get(key);
		 if(isCheck == null){
			 isCheck = false;
		 }
		 System.out.println("isCheck ***"+isCheck);
		 return isCheck;
	 } 
	
	public void setChecked(String key, Boolean isChecked){
		System.out.println("setChecked key ***"+key+"value **"+isChecked);
		mCheckStates.put(key, isChecked);
	}

	// Called whenever the selection changes; meant to be overridden.
	public void updateSelectedList(boolean value, ArrayList<Contact> selectedList) {
		
	}
}
