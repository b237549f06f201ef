/*
 * Fills each row of a broadcast list with its title, the sender or receiver name, the last
 * message, an unread badge and expiry text. For broadcasts the current user sent, it also starts
 * GetLikeCount, which adds like, dislike and consider count badges. The adapter shows the very
 * list object it was given, so filter changes the caller's list, rebuilding it from a snapshot
 * copied in the constructor. Names come from the contacts map held by the application's data
 * controller when one is present, and otherwise from contact lookups through Utils.
 */
package com.norrorel.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class BroadcastListAdapter extends BaseAdapter {

	/**
	 * This is the same list object the caller passed in. getCount, getItem and getView read it,
	 * and filter clears and refills it.
	 */
	private List<Broadcast> chatList = null;
	/**
	 * temporary copy of the broadcast list, used while searching to update
	 * the main broadcast list
	 */
	private List<Broadcast> tempChatList = null;
	/**
	 * This id-to-name map is taken once from the data controller. It stays null if no contacts
	 * object exists at that moment, and getView then falls back to contact lookups.
	 */
	private HashMap<String, String> hashNames = null;
	private Context context = null;
	/**
	 * The current user's name is read once at construction and compared with each broadcast's
	 * sender id to decide whether to fetch like counts.
	 */
	private String userName = "";

	/*
	 * taking list of broadcast msgs and make copy of the same
	 */
	public BroadcastListAdapter(Context ctx, List<Broadcast> list) {
		super();
		this.chatList = list;
		this.tempChatList = new ArrayList<Broadcast>();
		// The snapshot is taken here, so broadcasts added to the caller's list later are not
		// brought back when filter is called with empty text.
		this.tempChatList.addAll(list);
		this.context = ctx;
		if (LeoForceApplication.getDataController().getContactsDTO() != null) {
			this.hashNames = LeoForceApplication.getDataController()
					.getContactsDTO().getHasgNames();
		}
		userName = Utils.getStringPref(ctx, "userName");
	}

	/**
	 * Holds a row's child views in the row's tag, so findViewById and typeface loading run only
	 * when a row is first inflated.
	 */
	public static class ViewHolder {

		public TextView title;
		public TextView msgText;
		public TextView displayName;
		public TextView expireTime;
		public TextView expiresText;
		public TextView unreadCount;
		public LinearLayout likeLayout;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		ViewHolder viewHolder;
		if (view == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			view = inflater.inflate(R.layout.chatlistitem, viewGroup, false);
			viewHolder = new ViewHolder();
			viewHolder.title = (TextView) view.findViewById(R.id.title);
			Typeface semibold = Typeface.createFromAsset(context.getAssets(),
					"aileronsemibold.otf");
			Typeface thinfont = Typeface.createFromAsset(context.getAssets(),
					"aileron-regular.otf");
			viewHolder.title.setTypeface(semibold);
			viewHolder.msgText = (TextView) view.findViewById(R.id.messageText);
			viewHolder.msgText.setTypeface(thinfont);
			viewHolder.displayName = (TextView) view
					.findViewById(R.id.displayName);
			viewHolder.displayName.setTypeface(thinfont);
			viewHolder.expireTime = (TextView) view
					.findViewById(R.id.expiryTime);
			viewHolder.expireTime.setTypeface(thinfont);
			viewHolder.expiresText = (TextView) view
					.findViewById(R.id.expiresText);
			viewHolder.expiresText.setTypeface(thinfont);
			viewHolder.unreadCount = (TextView) view
					.findViewById(R.id.unreadCount);
			viewHolder.likeLayout = (LinearLayout) view
					.findViewById(R.id.likeLayout);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		// A recycled row may still hold badges from another broadcast, so they are cleared first,
		// and the layout is tagged with the broadcast it now shows. Only broadcasts sent by this
		// user get a like-count task.
		viewHolder.likeLayout.removeAllViews();
		viewHolder.likeLayout.setTag(chatList.get(position).getId());
		String senderId = chatList.get(position).getSenderUserId();
		if (userName.equalsIgnoreCase(senderId)) {
			GetLikeCount getLikeCount = new GetLikeCount(viewHolder.likeLayout);
			getLikeCount.execute(chatList.get(position).getId());
		}
		// The unread count is an int preference keyed by broadcast id; a count of 0 hides the
		// badge.
		int unreadCount = Utils.getIntPref(context, chatList.get(position)
				.getId());
		System.out.println("unreadCount *" + unreadCount);
		if (unreadCount != 0) {
			viewHolder.unreadCount.setVisibility(View.VISIBLE);
			viewHolder.unreadCount.setText(String.valueOf(unreadCount));
		} else {
			viewHolder.unreadCount.setVisibility(View.GONE);
		}
		// This local re-reads the stored name and shadows the field for the rest of the method.
		String userName = Utils.getStringPref(context, "userName");

		// A row counts as a group broadcast only when its group name is neither empty nor the
		// literal text (null).
		if (!chatList.get(position).getGroupName().equalsIgnoreCase("")
				&& !chatList.get(position).getGroupName()
						.equalsIgnoreCase("(null)")) {
			System.out.println("in else *******"
					+ chatList.get(position).getGroupName());
			String groupName = chatList.get(position).getGroupName();
			// In a group, the sender sees the group name, and everyone else sees the sender's name
			// as resolved by getDisplayNameString.
			if (userName
					.equalsIgnoreCase(chatList.get(position).getSenderUserId())) {
				getDisplayNameString(chatList.get(position).getReceivers());
				viewHolder.displayName.setText(groupName);
			} else {
				viewHolder.displayName.setText(getDisplayNameString(chatList
						.get(position).getSenderUserId()));
			}
			viewHolder.title.setText(chatList.get(position).getGroupName());
		} else {

			viewHolder.title.setText(chatList.get(position).getTitle());
			/*
			 * if user msg only pick reciever name else sender name; pick names
			 * from hashmap when present else pick contact name from database
			 */
			String displayName;
			// For a one-to-one broadcast the row names the other party: the receivers string when
			// this user sent it, and otherwise the sender.
			if (userName.equalsIgnoreCase(chatList.get(position)
					.getSenderUserId())) {
				displayName = chatList.get(position).getReceivers();
			} else {
				displayName = chatList.get(position).getSenderUserId();
			}
			// The lookup order is the contacts map, then the device contact name, then the raw id.
			// Ids over 10 characters go through getDisplayNameString, so a 13-digit number with no
			// contact is shown whole, because it is under 20 characters, while several ids joined
			// by : become comma-joined names cut to 20.
			if (hashNames != null && hashNames.containsKey(displayName)) {
				System.out
						.println("hashName *****" + hashNames.get(displayName));
				viewHolder.displayName.setText(hashNames.get(displayName));

			} else {
				String contactName = "";
				if (displayName != null && !displayName.equalsIgnoreCase("")) {
					contactName = Utils.getContactName(context, displayName);
				}
				if (contactName == null || contactName.equalsIgnoreCase("")) {
					if (displayName.length() > 10) {
						viewHolder.displayName.setText(getDisplayNameString(displayName));
					} else {
						viewHolder.displayName.setText(displayName);
					}
				} else {
					viewHolder.displayName.setText(contactName);
				}
			}
		}
		// setting last arrived or updated msg
		String message = chatList.get(position).getLastMessageUpdated();
		// When the last message equals the title, a one-to-one row hides the message line, while a
		// group row still shows it, because its title is the group name.
		if (chatList.get(position).getTitle().equalsIgnoreCase(message)) {
			if (!chatList.get(position).getGroupName().equalsIgnoreCase("")
					&& !chatList.get(position).getGroupName()
							.equalsIgnoreCase("(null)")) {
				viewHolder.msgText.setVisibility(View.VISIBLE);
				viewHolder.msgText.setText(message);
			} else {
				viewHolder.msgText.setVisibility(View.GONE);
			}
		} else {
			viewHolder.msgText.setVisibility(View.VISIBLE);
			viewHolder.msgText.setText(message);

		}
		// set message expiry time to dispaly under msg
		String dtStart = chatList.get(position).getExpiry();
		System.out.println("dtStart  *****" + dtStart);
		// Both the expiry and the current time from Utils.utcTimeStamp are parsed with this
		// pattern, so the two are compared in the same form.
		SimpleDateFormat format = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss");
		SimpleDateFormat formatter = new SimpleDateFormat(
				"MMM dd, yyyy HH:mm");
		try {
			Date dateOfMsg = format.parse(dtStart);
			String dateOfMsgString = formatter.format(dateOfMsg);
			viewHolder.expireTime.setText(dateOfMsgString);

			String  currentDateString= Utils.utcTimeStamp();
			System.out.println("currentDateString  *****"
					+ currentDateString);
			Date currentDate = format.parse(currentDateString);
			long diffInMillisec = dateOfMsg.getTime() - currentDate.getTime();

			long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMillisec);

			// The difference is split into whole days, hours, minutes and seconds. For example,
			// 90061 seconds gives 1 day, 1 hour, 1 minute and 1 second, and the row shows Expires
			// in: 1 day.
			long seconds = diffInSec % 60;
			diffInSec /= 60;
			long minutes = diffInSec % 60;
			diffInSec /= 60;
			long hours = diffInSec % 24;
			diffInSec /= 24;
			long days = diffInSec;

			// Cases are tried largest unit first: 1 to 7 days shows a count, over 7 days shows the
			// date, then hours, then minutes, then seconds. For example, 5400 seconds gives 0 days
			// and 1 hour and shows 1 hour. A zero or past difference matches no case, so
			// expireTime keeps the formatted date and expiresText is not set.
			if (days >= 1 && days <= 7) {
				viewHolder.expiresText.setText("Expires in:");
				if (days < 2)
					viewHolder.expireTime.setText(String.valueOf(days)
							+ " day");
				else
					viewHolder.expireTime.setText(String.valueOf(days)
							+ " days");

			} else if (days > 7) {
				viewHolder.expiresText.setText("Expires on:");
				viewHolder.expireTime.setText(dateOfMsgString);
			} else if (hours <= 24 && hours >= 1) {
				viewHolder.expiresText.setText("Expires in:");
				viewHolder.expireTime.setText(String.valueOf(hours)
						+ (hours < 2 ? " hour" : " hours"));
			} else if (minutes <= 60 && minutes >= 1) {
				viewHolder.expiresText.setText("Expires in:");
				viewHolder.expireTime.setText(String.valueOf(minutes)
						+ " minutes");
			} else if (seconds <= 60 && seconds >= 1) {
				viewHolder.expiresText.setText("Expires in:");
				viewHolder.expireTime.setText(String.valueOf(seconds)
						+ " seconds");
			}
		} catch (Exception e) {
			// A parse failure of either timestamp is only printed, and the expiry labels keep
			// whatever was set before the failure.
			e.printStackTrace();
		}
		return view;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int i) {

		return chatList.get(i);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {

		return chatList.size();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int i) {
		return 0;
	}

	/*
	 * filter the main broadcast list for the search of broadcasts
	 */
	public void filter(String charText) {

		// The shown list is cleared before it is refilled from the snapshot, so afterwards the
		// caller's list holds only the matches.
		chatList.clear();
		System.out.println("filter contactsTempList.size()"
				+ tempChatList.size() + "charText" + charText);
		if (charText.length() == 0) {
			chatList.addAll(tempChatList);

		} else {
			// Matching is a case-insensitive substring test on the title; for example, Sale
			// matches Summer SALE. Broadcasts with a null title never match.
			String s = charText.toLowerCase();
			for (Broadcast bc : tempChatList) {
				if (bc.getTitle() != null) {
					if (bc.getTitle().toLowerCase().contains(s)) {
						chatList.add(bc);
					}
				}
			}
		}
		// This makes the attached list view redraw from the refilled list.
		notifyDataSetChanged();
	}

	/**
	 * meant to delete the specified broadcast; currently does nothing
	 * 
	 * @param bc
	 */
	public void deleteBroadcast(Broadcast bc) {
	}

	/**
	 * title string trimmed
	 * 
	 * @param message
	 * @return first 19 characters followed by "..."
	 */
	public String trimString(String message) {
		// The message needs at least 19 characters, or substring throws; a 25-character title
		// becomes its first 19 characters followed by ...
		return message.substring(0, 19) + "...";
	}

	/**
	 * method used for getting display name string
	 * 
	 * @param receivers
	 *            receiver ids separated by ":"
	 * @return comma separated contact names, cut to 20 characters
	 */
	public String getDisplayNameString(String receivers) {

		// Each id is replaced by its contact name, or kept as is when no name is found, and the
		// results are joined with commas; for example, 111:222 with no contacts gives 111,222. The
		// joined text is then cut to its first 20 characters, with no ellipsis added.
		String[] names = receivers.split(":");
		System.out.println("receivers***** " + receivers);
		String displyNames = "";

		for (int i = 0; i < names.length; i++) {

			String nameTobeAdd = Utils.getContactName(context, names[i]);
			if (i != 0) {
				if (nameTobeAdd == null || nameTobeAdd.equalsIgnoreCase("")) {
					nameTobeAdd = names[i];
				}
				displyNames = displyNames + "," + nameTobeAdd;
			} else {
				if (nameTobeAdd == null || nameTobeAdd.equalsIgnoreCase("")) {
					nameTobeAdd = names[i];
				}
				displyNames = nameTobeAdd;
			}
		}
		if (displyNames.length() > 20) {
			displyNames = displyNames.substring(0, 20);
		}
		return displyNames;
	}

	/**
	 * async task used for retriving like count from database
	 * 
	 */
	private class GetLikeCount extends AsyncTask {

		List<LikeModel> list = null;
		LinearLayout linear = null;
		/**
		 * Set in doInBackground and read in onPostExecute to check that the row still shows this
		 * broadcast.
		 */
		String bId = "";

		GetLikeCount(LinearLayout linearView) {
			this.linear = linearView;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// Runs off the UI thread; the single parameter is the broadcast id passed in by
			// getView.
			bId = (String) params[0];

			System.out.println("bId *" + bId);
			list = Utils.getLikeManager(context).getLikeListById(bId);
			return null;
		}

		@Override
		protected void onPostExecute(Object o) {
			int likeCount = 0;
			int dislikeCount = 0;
			int considerCount = 0;
			// A row recycled for another broadcast meanwhile gets no badges from this task.
			if (list != null && (list.size() > 0) && bId.equals(linear.getTag())) {
				// Types 1, 2 and 3 feed the three counters, and any other type is counted nowhere.
				for (LikeModel like : list) {
					System.out.println("getLikeType  ******"
							+ like.getLikeType() + " size ***" + list.size());
					if (like.getLikeType() == 1) {
						likeCount++;
					} else if (like.getLikeType() == 2) {
						dislikeCount++;
					} else if (like.getLikeType() == 3) {
						considerCount++;
					}
				}
				LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// A 10-pixel right margin spaces the badges apart within the row.
				buttonLayoutParams.setMargins(0, 0, 10, 0);

				// Each badge is added only for a positive count, and only while the layout holds
				// no view with that badge's id, here likeLinear.
				if (likeCount > 0) {
					LayoutInflater inflater = ((Activity) context)
							.getLayoutInflater();
					View view = inflater.inflate(R.layout.likecountdisplay,
							linear, false);
					TextView textView = (TextView) view
							.findViewById(R.id.interested);
					System.out.println("textView *** " + textView);
					textView.setText(String.valueOf(likeCount));
					view.setLayoutParams(buttonLayoutParams);
					if (linear.findViewById(R.id.likeLinear) == null) {
						linear.addView(view);
					}
				}
				if (dislikeCount > 0) {
					LayoutInflater inflater = ((Activity) context)
							.getLayoutInflater();
					View view = inflater.inflate(
							R.layout.dislikecountdisplay, linear, false);
					TextView textView = (TextView) view
							.findViewById(R.id.dislike);
					textView.setText(String.valueOf(dislikeCount));
					view.setLayoutParams(buttonLayoutParams);
					// Same rule as the like badge, checked against the id dislikeLinear.
					if (linear.findViewById(R.id.dislikeLinear) == null) {
						linear.addView(view);
					}
				}

				if (considerCount > 0) {
					LayoutInflater inflater = ((Activity) context)
							.getLayoutInflater();
					View view = inflater.inflate(R.layout.notsurecountdisplay,
							linear, false);
					TextView textView = (TextView) view
							.findViewById(R.id.concider);
					textView.setText(String.valueOf(considerCount));
					view.setLayoutParams(buttonLayoutParams);
					// Same rule again, checked against the id notSureLinear.
					if (linear.findViewById(R.id.notSureLinear) == null) {
						linear.addView(view);
					}
				}
			}
			super.onPostExecute(o);
		}
	}
}
