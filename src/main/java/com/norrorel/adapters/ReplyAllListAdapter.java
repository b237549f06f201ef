/*
 * Shows reply messages with a sender label and optional per-row text colors. The label is looked
 * up in the given number-to-name map first, then in the device contacts, then falls back to the
 * raw number. The colon-separated color string is split once in the constructor, and row i uses
 * entry i as a decimal color int.
 */
package com.norrorel.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norrorel.R;
import com.norrorel.model.ReplyAllModel;
import com.norrorel.utils.Utils;

import java.util.HashMap;
import java.util.List;

public class ReplyAllListAdapter extends BaseAdapter {
	private List<ReplyAllModel> messageList = null;
	private Context context = null;
	private String name;
	private HashMap<String,String> hashNames;
	private String colorCodes ="";
	private String[] colorCodeArray = null;
	
	public ReplyAllListAdapter(Context ctx, List<ReplyAllModel> list, String uName,HashMap<String, String> hashNames,String colorCodes) {
		System.out.println("chatList Size ***" +list.size());
		messageList = list;
		context = ctx;
		name = uName;
		this.hashNames=hashNames;
		// For example, "-65536:-16711936" splits into two entries that color rows 0 and 1; every
		// row shown needs its own entry.
		this.colorCodes=colorCodes;
		System.out.println("colors ******"+colorCodes);
		// One color per message, separated by ':'
		if(colorCodes != null && !colorCodes.equalsIgnoreCase(""))
		colorCodeArray=colorCodes.split(":");
		
	}

	public static class ViewHolder {
		public TextView message;
		public TextView number;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		ViewHolder viewHolder;
		
		if (view == null) {

			view = ((Activity) context).getLayoutInflater().inflate(R.layout.replyall_listitem, viewGroup, false);

			viewHolder = new ViewHolder();
			viewHolder.number = (TextView) view.findViewById(R.id.number);
			viewHolder.message = (TextView) view.findViewById(R.id.chatText);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		// The name map takes priority over device contacts, so a name in the map hides the phone's
		// contact name.
		if(hashNames != null && hashNames.containsKey(messageList.get(position).getNumber())){
			viewHolder.number.setText(hashNames.get(messageList.get(position).getNumber()));
		}else{
			String contactName = Utils.getContactName(context,messageList.get(position).getNumber() );
			if(contactName !=null && !contactName.equalsIgnoreCase("")){
				viewHolder.number.setText(contactName);
				}else{
					
					viewHolder.number.setText(messageList.get(position).getNumber());
				}
		}
		// The color is set only for a non-empty entry; otherwise a recycled row keeps its previous
		// text color.
		if(colorCodeArray != null && !colorCodeArray[position].equalsIgnoreCase("")){
			viewHolder.number.setTextColor(Integer.parseInt(colorCodeArray[position]));
		}
		viewHolder.message.setText(messageList.get(position).getMessage());
		
		return view;
	}

	@Override
	public Object getItem(int i) {
		return messageList.get(i);
	}

	@Override
	public int getCount() {
		return messageList.size();
	}

	@Override
	public long getItemId(int i) {
		// Every row reports id 0.
		return 0;
	}
}
