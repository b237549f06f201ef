/*
 * Binds a list of Broadcast conversations to list rows. Each row shows the title, the other
 * party's name, the last message, an unread badge, reaction icons and a countdown to expiry.
 * getView resolves names first through the data controller's contacts map and then through phone
 * contacts, and reads unread counts and reactions keyed by broadcast id. For broadcasts the
 * current user sent, GetLikeCount loads all reactions off the UI thread and adds count badges only
 * if the row's reaction layout is still tagged with the same broadcast id. filter rebuilds the
 * displayed list from a snapshot taken at construction.
 */
package com.norrorel.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrorel.DisplayBroadcastLikeList;
import com.norrorel.LeoForceApplication;
import com.norrorel.R;
import com.norrorel.model.Broadcast;
import com.norrorel.model.LikeModel;
import com.norrorel.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ChatListAdapter extends BaseAdapter
{
	/**
	 * This is the caller's own list, not a copy; filter clears and refills it in place, so the
	 * caller sees the filtered contents.
	 */
	private List<Broadcast> chatList = null;
	/**
	 * Snapshot of the broadcasts present at construction; filter searches only this, so broadcasts
	 * added to chatList later are dropped the next time filter runs.
	 */
	private List<Broadcast> tempChatList = null;
	/**
	 * Map from user id to display name; it stays null when the data controller has no contacts
	 * DTO, which getView checks before each lookup.
	 */
	private HashMap<String, String> hashNames = null;
	/**
	 * The current user's id, read from preferences and compared case-insensitively with a
	 * broadcast's sender id to decide whether this user sent it.
	 */
	private String userName = "";
	private Context context = null;
	
	public ChatListAdapter(Context ctx, List<Broadcast> list)
	{
		chatList = list;
		tempChatList = new ArrayList<Broadcast>();
		tempChatList.addAll(list);
		context = ctx;
		if(LeoForceApplication.getDataController().getContactsDTO() != null)
			hashNames = LeoForceApplication.getDataController().getContactsDTO().getHasgNames();
		userName = Utils.getStringPref(context, "userName");
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup)
	{
		ViewHolder viewHolder;
		// Only a new row is inflated, given its fonts and has its views cached in a ViewHolder
		// stored as the row's tag; a recycled row reuses that holder.
		if(view == null)
		{
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();	
			
			view = inflater.inflate(R.layout.chatlistitem, viewGroup, false);
			viewHolder = new ViewHolder();
			viewHolder.title = (TextView)view.findViewById(R.id.title);
			Typeface semibold = Typeface.createFromAsset(context.getAssets(),"aileronsemibold.otf");
			Typeface thinfont = Typeface.createFromAsset(context.getAssets(),"aileron-regular.otf");
			viewHolder.title.setTypeface(semibold);
			viewHolder.msgText = (TextView)view.findViewById(R.id.messageText);
			viewHolder.msgText.setTypeface(thinfont);
			viewHolder.displayName = (TextView)view.findViewById(R.id.displayName);
			viewHolder.displayName.setTypeface(thinfont);
			viewHolder.expireTime = (TextView)view.findViewById(R.id.expiryTime);
			viewHolder.expireTime.setTypeface(thinfont);
			viewHolder.expiresText = (TextView)view.findViewById(R.id.expiresText);
			viewHolder.expiresText.setTypeface(thinfont);
			viewHolder.unreadCount = (TextView)view.findViewById(R.id.unreadCount);
			viewHolder.likeLayout = (LinearLayout)view.findViewById(R.id.likeLayout);
			
			view.setTag(viewHolder);
			
					
		} else {
			
			 viewHolder = (ViewHolder) view.getTag();
			 
		}
		
		String senderId = chatList.get(position).getSenderUserId();
		// A recycled row still holds the reaction views of the item it showed before, so they are
		// cleared before new ones are added, and the layout is tagged with the broadcast it now
		// shows.
		viewHolder.likeLayout.removeAllViewsInLayout();
		viewHolder.likeLayout.setTag(chatList.get(position).getId());
		// When the current user sent the broadcast, every reaction is counted asynchronously;
		// otherwise only this user's own reaction, if any, is shown as an icon with its count text
		// hidden.
		if(userName.equalsIgnoreCase(senderId))
		{
			
			// The task gets the layout whose tag was just set, so on completion it can tell
			// whether the row still shows this broadcast.
			GetLikeCount getLikeCount = new GetLikeCount(viewHolder.likeLayout);
			getLikeCount.execute(chatList.get(position).getId());
			
		}
		else
		{
			LikeModel likeModel = Utils.getLikeManager(context).isLikeExist(chatList.get(position).getId(), userName);
			
			if(likeModel != null)
			{
				LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// A right margin of 10 pixels separates adjacent reaction icons.
				buttonLayoutParams.setMargins(0, 0, 10, 0);
				
				// like type: 1 = like, 2 = dislike, 3 = not sure
				if(likeModel.getLikeType() == 1)
				{
					
					LayoutInflater inflater = ((Activity)context).getLayoutInflater();	
					View itemView = inflater.inflate(R.layout.likecountdisplay, viewHolder.likeLayout, false);
						
					TextView textView = (TextView)itemView.findViewById(R.id.interested);
					// The count is hidden because a recipient sees only their own reaction, not a
					// tally.
					textView.setVisibility(View.GONE);
					itemView.setLayoutParams(buttonLayoutParams);
					viewHolder.likeLayout.addView(itemView);
				}
				else if(likeModel.getLikeType() == 2)
				{
					
					LayoutInflater inflater = ((Activity)context).getLayoutInflater();	
					View itemView = inflater.inflate(R.layout.dislikecountdisplay, viewHolder.likeLayout, false);
						
					TextView textView = (TextView)itemView.findViewById(R.id.dislike);
					textView.setVisibility(View.GONE);
					itemView.setLayoutParams(buttonLayoutParams);
					viewHolder.likeLayout.addView(itemView);
				}
				else if(likeModel.getLikeType() == 3)
				{
					
					LayoutInflater inflater = ((Activity)context).getLayoutInflater();	
					View itemView = inflater.inflate(R.layout.notsurecountdisplay, viewHolder.likeLayout, false);
					
					TextView textView = (TextView)itemView.findViewById(R.id.concider);
					textView.setVisibility(View.GONE);
					itemView.setLayoutParams(buttonLayoutParams);
					viewHolder.likeLayout.addView(itemView);
				}
				
			}
		}
		
		
		
		
		//To Check no of unreaded msg
		int unreadCount = Utils.getIntPref(context, chatList.get(position).getId());
		// The count is an int preference keyed by broadcast id; zero hides the badge, and any
		// other value is shown as its number.
		if(unreadCount != 0)
		{
			viewHolder.unreadCount.setVisibility(View.VISIBLE);
			viewHolder.unreadCount.setText(String.valueOf(unreadCount));
		}
		else
		{
			viewHolder.unreadCount.setVisibility(View.GONE);
		}
		// Both an empty group name and the literal "(null)" mean the broadcast is not a group
		// chat.
		if(!chatList.get(position).getGroupName().equalsIgnoreCase("") && !chatList.get(position).getGroupName().equalsIgnoreCase("(null)"))
		{
			System.out.println("in else *******"+chatList.get(position).getGroupName());
			
			String groupName = chatList.get(position).getGroupName();
			// In a group chat the sender sees the group name in the name field, while a recipient
			// sees the sender resolved through getDisplayNameString; the title shows the group
			// name in both cases.
			if(userName.equalsIgnoreCase(chatList.get(position).getSenderUserId()))
			{
				getDisplayNameString(chatList.get(position).getReceivers());
				viewHolder.displayName.setText(groupName);
			}
			else
			{
				viewHolder.displayName.setText(getDisplayNameString(chatList.get(position).getSenderUserId()));
			}
			viewHolder.title.setText(chatList.get(position).getGroupName());
		}
		else
		{
			viewHolder.title.setText(chatList.get(position).getTitle());
			
			String displayName;
			// A one-to-one row names the other party: the receivers string when the user sent it,
			// otherwise the sender id.
			if(userName.equalsIgnoreCase(chatList.get(position).getSenderUserId())){
				displayName = chatList.get(position).getReceivers();
			}else{
				displayName = chatList.get(position).getSenderUserId();
			}
			
			
			// Names are looked up in the contacts map, then in phone contacts, then fall back to
			// the raw id; a raw id longer than 10 characters goes through getDisplayNameString and
			// is cut to 20 characters.
			if(hashNames != null && hashNames.containsKey(displayName)){
				viewHolder.displayName.setText(hashNames.get(displayName));
			}else{
				String contactName = "";
				if(displayName!= null && !displayName.equalsIgnoreCase(""))
					contactName = Utils.getContactName(context, displayName);
				if(contactName != null && !contactName.equalsIgnoreCase("")){
					viewHolder.displayName.setText(contactName);
				}else{
					if(displayName.length() > 10) 
					{
						viewHolder.displayName.setText(getDisplayNameString(displayName));
					}
					else
						viewHolder.displayName.setText(displayName);
				}
			}
		}
		
		String message = chatList.get(position).getLastMessageUpdated();
		System.out.println("getLastMessageUpdated message &&&&"+message);
		viewHolder.msgText.setVisibility(View.VISIBLE);
		// In a non-group chat, a last message equal to the title is hidden because the title
		// already shows it; a group chat's title is the group name, so the message is kept.
		if(chatList.get(position).getTitle().equalsIgnoreCase(message))
		{
			if(!chatList.get(position).getGroupName().equalsIgnoreCase("") && !chatList.get(position).getGroupName().equalsIgnoreCase("(null)"))
				viewHolder.msgText.setText(message);
			else
				viewHolder.msgText.setVisibility(View.GONE);
		}
		else
		{
			viewHolder.msgText.setText(message);
		}
		
		String dtStart = chatList.get(position).getExpiry();
		// Expiry and the current time from Utils.utcTimeStamp are parsed with the same zone-less
		// pattern, so both are read in the same time zone before they are subtracted.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy HH:mm" );
		try
		{
			Date dateOfMsg = format.parse(dtStart);
			String dateOfMsgString =  formatter.format(dateOfMsg);
			viewHolder.expireTime.setText(dateOfMsgString);
			String currentDateString = Utils.utcTimeStamp();
			Date currentDate = format.parse(currentDateString);
			//in milliseconds
			long diff = dateOfMsg.getTime() - currentDate.getTime();

			// The difference is split by repeated remainder and division; for example, 277800
			// seconds gives seconds 0, minutes 10, hours 5 and days 3, shown as "Expires in: 3
			// days".
			long diffSec = TimeUnit.MILLISECONDS.toSeconds(diff);
			long seconds = diffSec % 60;
			diffSec /= 60;
			long minutes = diffSec % 60;
			diffSec /= 60;
			long hours = diffSec % 24;
			diffSec /= 24;
			long days = diffSec;

			// Only the largest non-zero unit is shown, and more than seven days shows the full
			// date instead. If the expiry has passed or is under a second away, every part is zero
			// or negative, no branch matches, and the formatted date set above stays next to
			// whatever label the row already had.
			if (days >= 1 && days <= 7) {
				viewHolder.expiresText.setText("Expires in:");
				if (days < 2) {
					viewHolder.expireTime.setText(String.valueOf(days) + " day");
				} else {
					viewHolder.expireTime.setText(String.valueOf(days) + " days");
				}
			} else if (days > 7) {
				viewHolder.expiresText.setText("Expires on:");
				viewHolder.expireTime.setText(dateOfMsgString);
			} else if ((hours <= 24) && (hours >= 1)) {
				viewHolder.expiresText.setText("Expires in:");
				viewHolder.expireTime.setText(String.valueOf(hours) + (hours < 2 ? " hour" : " hours"));
			} else if ((minutes <= 60) && (minutes >= 1)) {
				viewHolder.expiresText.setText("Expires in:");
				viewHolder.expireTime.setText(String.valueOf(minutes) + " minutes");
			} else if ((seconds <= 60) && (seconds >= 1)) {
				viewHolder.expiresText.setText("Expires in:");
				viewHolder.expireTime.setText(String.valueOf(seconds) + " seconds");
			} 

			
		}
		catch (Exception e)
		{
			// A parse failure is only logged, and the expiry fields keep whatever they held when
			// the failing step ran.
			e.printStackTrace();
		}
		return view;
	}
	
	/**
	 * Caches one row's views so a recycled row is rebound without repeated findViewById calls.
	 */
	public static class ViewHolder
	{
			public TextView title;
			public TextView msgText;
			public TextView expireTime;
			public TextView expiresText;
			public TextView displayName;
			public TextView unreadCount;
			public LinearLayout likeLayout;
	}

	@Override
	public Object getItem(int i)
	{
		return chatList.get(i);
	}

	@Override
	public int getCount()
	{
		return chatList.size();
	}
	
	@Override
	public long getItemId(int i)
	{
		// Every row reports id 0.
		return 0;
	}
	
	/**
	 * Empty text restores the full snapshot; otherwise the method keeps broadcasts whose title
	 * contains the text, ignoring case, and skips null titles. charText must not be null. The list
	 * is changed in place and notifyDataSetChanged redraws it.
	 */
	public void filter(String charText)
	{
		chatList.clear();
		if(charText.length() == 0)
		{
			chatList.addAll(tempChatList);
		}
		else
		{ 
			charText = charText.toLowerCase();
			for(Broadcast bc : tempChatList)
			{
				if(bc.getTitle() != null && bc.getTitle().toLowerCase().contains(charText))
				{
					chatList.add(bc);
				}
			}
		}
		notifyDataSetChanged();
	}
	
		public void deleteBroadcast(Broadcast bc){
		
	}
	public String trimString(String message){
		// Keeps the first 19 characters and appends "..."; a message shorter than 19 characters
		// makes substring throw StringIndexOutOfBoundsException.
		return message.substring(0,19)+"...";
	}
	
		
	
	/*
	 * Counts the like / dislike / not sure flags of a broadcast in the background
	 * and shows the counts in the given layout.
	 */
	 private class GetLikeCount extends AsyncTask<Object, Object, Object> 
	 {
		 /**
		  * Reactions loaded by doInBackground and read by onPostExecute on the UI thread; the
		  * field stays null until the load completes.
		  */
		 List<LikeModel>list = null;
		 LinearLayout linear = null;
		 /**
		  * The broadcast id this task counts; onPostExecute compares it with the layout's tag
		  * before adding anything.
		  */
		 String bId = "";

		 

		GetLikeCount(LinearLayout linearView)
		{
			linear = linearView;
		} 
		
		 @Override 
		protected Object doInBackground(Object... params) 
		{
			// Expects exactly one parameter, the broadcast id as a String; any other type fails
			// the cast.
			bId = (String)params[0]; 
			System.out.println("bId *"+bId);
			list = Utils.getLikeManager(context).getLikeListById(bId);
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) 
		{
			// Counts each reaction type and adds a clickable badge for each non-zero count; types
			// other than 1, 2 and 3 are ignored. For example, reactions of types 1, 1 and 3 give a
			// like badge showing 2 and a not-sure badge showing 1.
			int likeCount = 0;
			int dislikeCount = 0;
			int considerCount = 0;
			
			// With no reactions, or once the row shows another broadcast, nothing is added here.
			if(list != null && list.size() > 0 && bId.equals(linear.getTag()))
			{
				for (LikeModel likeModel : list) 
				{
					System.out.println("getLikeType  ******"+likeModel.getLikeType()+" size ***"+list.size());
					if(likeModel.getLikeType() == 1)
					{
						likeCount++;
					}
					else if(likeModel.getLikeType() == 2)
					{
						dislikeCount++;
					}
					else if(likeModel.getLikeType() == 3)
					{
						considerCount++;
					}
					
				}
				
				LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				buttonLayoutParams.setMargins(0, 0, 10, 0);
				
				if(likeCount > 0)
				{
					LayoutInflater inflater = ((Activity)context).getLayoutInflater();	
					View view1 = inflater.inflate(R.layout.likecountdisplay, linear, false);
						
					TextView textView = (TextView)view1.findViewById(R.id.interested);
					System.out.println("textView *** "+textView);
					textView.setText(String.valueOf(likeCount));
					view1.setTag(bId);
					// Tapping a badge opens DisplayBroadcastLikeList, passing the broadcast id
					// from the badge's tag as the "broadcastId" extra.
					view1.setOnClickListener(new View.OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							
							System.out.println("helo like icon clicked "+v.getTag().toString());
							Intent nextScreen = new Intent(context, DisplayBroadcastLikeList.class);
							nextScreen.putExtra("broadcastId", v.getTag().toString());
							context.startActivity(nextScreen);
							
						}
					});
					
					view1.setLayoutParams(buttonLayoutParams);
					
					// The badge is added only while the layout holds no view with id likeLinear,
					// so a second badge of this type is not added to the same layout.
					if(linear.findViewById(R.id.likeLinear) == null)
					{
						linear.addView(view1);
					}
				}
				if(dislikeCount > 0)
				{
					LayoutInflater inflater = ((Activity)context).getLayoutInflater();	
					View view1 = inflater.inflate(R.layout.dislikecountdisplay, linear, false);
						
					TextView textView = (TextView)view1.findViewById(R.id.dislike);
					textView.setText(String.valueOf(dislikeCount));
					view1.setTag(bId);
					view1.setOnClickListener(new View.OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							System.out.println("helo like icon clicked "+v.getTag().toString());
							Intent nextScreen = new Intent(context, DisplayBroadcastLikeList.class);
							nextScreen.putExtra("broadcastId", v.getTag().toString());
							context.startActivity(nextScreen);
						}
					});
					view1.setLayoutParams(buttonLayoutParams);
					if(linear.findViewById(R.id.dislikeLinear) == null)
					{
						linear.addView(view1);
					}
				}
				if(considerCount > 0)
				{
					
					LayoutInflater inflater = ((Activity)context).getLayoutInflater();	
					View view1 = inflater.inflate(R.layout.notsurecountdisplay, linear, false);
				
					TextView textView = (TextView)view1.findViewById(R.id.concider);
					textView.setText(String.valueOf(considerCount));
					view1.setTag(bId);
					view1.setOnClickListener(new View.OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							System.out.println("helo like icon clicked "+v.getTag().toString());
							Intent nextScreen = new Intent(context, DisplayBroadcastLikeList.class);
							nextScreen.putExtra("broadcastId", v.getTag().toString());
							context.startActivity(nextScreen);
						}
					});
					view1.setLayoutParams(buttonLayoutParams);
					
					if(linear.findViewById(R.id.notSureLinear) == null)
						linear.addView(view1);
				}
				
			}
			super.onPostExecute(result);
		}
		
	 }
		/**
		 * Splits a colon-separated id list, replaces each id with its phone contact name when one
		 * is found, joins the results with commas and cuts them to 20 characters. For example,
		 * "111:222" with no matching contacts gives "111,222". A null argument throws.
		 */
		public String getDisplayNameString(String receivers){
			String[] names = receivers.split(":");
			String displyNames = "";
			for(int i = 0;i<names.length;i++){
				String nameTobeAdd = Utils.getContactName(context, names[i]);
				if(i != 0){
					if(nameTobeAdd == null || nameTobeAdd.equalsIgnoreCase(""))
						nameTobeAdd = names[i];
					displyNames = displyNames + ","+nameTobeAdd;
				}
				else{
					if(nameTobeAdd == null || nameTobeAdd.equalsIgnoreCase(""))
						nameTobeAdd = names[i];
					displyNames = nameTobeAdd;
				}
			}
			if(displyNames.length() > 20)
				displyNames = displyNames.substring(0, 20);
			return displyNames;
		}

}
