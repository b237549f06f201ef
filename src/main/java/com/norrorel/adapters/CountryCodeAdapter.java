/*
 * Shows country name and code rows, with a text filter. The objects list is the same instance the
 * superclass holds, so filter's clear and refill change what getCount and getItem report.
 * countryCodeTempList is the full copy from construction that every filter pass searches.
 */
package com.norrorel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norrorel.R;
import com.norrorel.utils.Utils;

import java.util.ArrayList;

public class CountryCodeAdapter extends ArrayAdapter<Utils.CountryCodes> {
	
	private ArrayList<Utils.CountryCodes> objects;
	
	public ArrayList<Utils.CountryCodes> countryCodeTempList;
	private Context context = null;

	public CountryCodeAdapter(Context context, int textViewResourceId, ArrayList<Utils.CountryCodes> objects) { 
		super(context, textViewResourceId, objects);
		// Kept as the same list given to super, so filter edits the adapter's own storage.
		this.objects = objects; 
		countryCodeTempList = new ArrayList<Utils.CountryCodes>();
		countryCodeTempList.addAll(objects);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = convertView;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.countrycodeitem, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.countryCode = (TextView) view.findViewById(R.id.counTryCode);
			viewHolder.countryName = (TextView) view.findViewById(R.id.countryName);

			// Text is set only when the code is non-null and the name is non-empty; otherwise a
			// recycled row keeps its old text.
			if(objects.get(position).getCountryCode() != null && !objects.get(position).getCountryName().equalsIgnoreCase("")){
				viewHolder.countryName.setText(objects.get(position).getCountryName());
				viewHolder.countryCode.setText(objects.get(position).getCountryCode());
			}
			view.setTag(viewHolder);
		} else {
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			if(objects.get(position).getCountryCode() != null && !objects.get(position).getCountryName().equalsIgnoreCase("")){
				viewHolder.countryCode.setText(objects.get(position).getCountryCode());
				viewHolder.countryName.setText(objects.get(position).getCountryName());
			}
		}
		return view;
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	@Override
	public Utils.CountryCodes getItem(int position) {
		return super.getItem(position);
	}

	/**
	 * Lowercases the query and matches it against the trimmed, lowercased name or code; "ind"
	 * matches "India", and "91" matches any code containing 91. An empty query restores the full
	 * list.
	 */
	public void filter(String charText) {
		charText = charText.toLowerCase();
		objects.clear();

		if (charText.length() == 0) {
			objects.addAll(countryCodeTempList);
		} else {
			for (Utils.CountryCodes cl : countryCodeTempList) {
				if (cl.getCountryName().trim().toLowerCase().contains(charText) || cl.getCountryCode().trim().toLowerCase().contains(charText))
					objects.add(cl);
			}
		}
		notifyDataSetChanged();
	}

	private class ViewHolder {
		private TextView countryCode;
		private TextView countryName;
	}
}
