/*
 * Adapts a list of ContactSample for Android's filtering, with a search over name and number.
 * contactList is what the rows show, and cloneContactList is the full copy that each filter pass
 * searches. Filter runs performFiltering off the UI thread, then publishResults swaps contactList
 * for the result and refreshes. setContactList replaces both lists at once.
 */
package com.norrorel.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.norrorel.R;
import com.norrorel.model.ContactSample;

import java.util.ArrayList;

public class ContactPickerAdapter extends ArrayAdapter<ContactSample> implements Filterable {

	private Context ctx;
	private ArrayList<ContactSample> contactList;
	private ArrayList<ContactSample> cloneContactList;
	private LayoutInflater layoutInflater;
	ViewHolder viewHolder;
	
	public static class ViewHolder {
		public TextView contactName;
		public TextView contactMobileNumber;
	}

	public ContactPickerAdapter(Context context, int textViewResourceId, ArrayList<ContactSample> list) {
		// The superclass gets no list, so its own storage stays empty; count and items come from
		// the overrides below.
		super(context, textViewResourceId);
		ctx = context;
		contactList = list;
		// A shallow copy: the list is new, but it holds the same ContactSample objects.
		cloneContactList = (ArrayList<ContactSample>) contactList.clone();
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return contactList.size();
	}

	@Override
	public ContactSample getItem(int position) {
		return contactList.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = convertView;
		if (view == null) {
			view = ((Activity) ctx).getLayoutInflater().inflate(R.layout.contactitem, parent, false);

			viewHolder = new ViewHolder();
			viewHolder.contactName = (TextView) view.findViewById(R.id.contactName);
			viewHolder.contactMobileNumber = (TextView) view.findViewById(R.id.contactMobileNumber);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();

		}
		System.out.print("viewHolder %%%"+viewHolder);
		viewHolder.contactName.setText(contactList.get(position).contactName);
		viewHolder.contactMobileNumber.setText(contactList.get(position).num);
		
		return view;
	}

	@Override
	public Filter getFilter() {

		Filter contactFilter = new Filter() {
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {

				if (results.values != null) {
					// Only the reference changes; for an empty query contactList becomes
					// cloneContactList itself.
					contactList = (ArrayList<ContactSample>) results.values;
					notifyDataSetChanged();
				}
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// A query of only spaces counts as empty, but a real query is not trimmed, so "
				// an" only matches text containing a space followed by "an".
				String sortValue;
				if (constraint == null) {
					sortValue = "";
				} else {
					sortValue = constraint.toString().toLowerCase();
				}

				FilterResults filterResults = new FilterResults();
				if (!TextUtils.isEmpty(sortValue.trim())) {
					ArrayList<ContactSample> sortedContactList = new ArrayList<ContactSample>();
					for (ContactSample contact : cloneContactList) {
						// Name and number are both lowercased, so "AN" and "an" find the same
						// contacts.
						if (contact.contactName.toLowerCase().contains(sortValue) || contact.num.toLowerCase().contains(sortValue)) {
							sortedContactList.add(contact);
						}
					}
					filterResults.values = sortedContactList;
					filterResults.count = sortedContactList.size();
				} else {
					filterResults.values = cloneContactList;
					filterResults.count = cloneContactList.size();
				}
				return filterResults;
			}

			@Override
			public CharSequence convertResultToString(Object resultValue) {
				// Supplies the name as the text to insert when a filtered item is chosen.
				return ((ContactSample) resultValue).contactName;
			}
		};
		return contactFilter;
	}

	/**
	 * Resets both lists from the new one, so a filter that was active is lost until it runs again.
	 */
	public void setContactList(ArrayList<ContactSample> list) {
		contactList = list;
		cloneContactList = (ArrayList<ContactSample>) list.clone();
		notifyDataSetChanged();
	}
}
