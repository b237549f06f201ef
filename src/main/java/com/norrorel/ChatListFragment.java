/*
 * Shows the user's broadcasts as a sorted, searchable list and lets the user open or delete one.
 * On creation the list is filled from the application's shared data controller, or else from the
 * local broadcast database. If the database is empty and no sync has completed, it is filled from
 * a server chat-history request run by GetChatHistory. While attached, the fragment is registered
 * as an observer, so an "UPDATE_CHAT_INFO" notification reloads the list from the data controller.
 * Every path copies data into chatListHolder and then calls updateListview, which sorts the list
 * and rebuilds the adapter.
 */
package com.norrorel;

import com.norrorel.utils.Constants;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrorel.adapters.ChatListAdapter;
import com.norrorel.db.DatabaseBroadcastManager;
import com.norrorel.db.DatabaseBrodcatMessageManager;
import com.norrorel.model.Broadcast;
import com.norrorel.model.BroadcastMessage;
import com.norrorel.utils.OnFragmentCreated;
import com.norrorel.utils.ServiceDeligate;
import com.norrorel.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

public class ChatListFragment extends Fragment implements AppObserver {

	public LeoForceApplication mApp = null;
	private ListView chatListView;
	/**
	 * Backing list handed to every ChatListAdapter; it is cleared and refilled in place, so item
	 * clicks and long clicks read positions from this same list.
	 */
	List<Broadcast> chatListHolder = new ArrayList<>();
	ImageView newBroadcastNav;
	EditText messageSearch;
	ImageButton cancelText;
	ImageView noActivity;
	ChatListAdapter baseAdapter;
	TextView broadCastSelector;
	TextView messageSelector;
	RelativeLayout searchLayout;
	OnFragmentCreated mCallback;
	Activity myActivty = null;
	String userName = "";
	String accessToken = "";
	DatabaseBroadcastManager dbBroadcastManger;
	DatabaseBrodcatMessageManager dbBroadcastMessageManger;
	/**
	 * When true, onCreateView skips the data controller's cached list and reloads from the
	 * database.
	 */
	boolean isLoadFromDB = false;
	@Override
	public synchronized void update(AppObservable o, Object arg) {
		System.out.println(" ChatListFragment update ***" );
		String qualifier = (String) arg;
		if (qualifier.equals("UPDATE_CHAT_INFO")) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(LeoForceApplication.getDataController().getBroadcastDTO() != null &&
							LeoForceApplication.getDataController().getBroadcastDTO().getBroadCastList().size() > 0){
						chatListHolder.clear();
						chatListHolder.addAll(LeoForceApplication.getDataController().getBroadcastDTO().getBroadCastList());
						updateListview();
					}
				}
			});
			
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Arguments whose "from" value is "HomeScreen" or "NewBroadcast" (case-insensitive) force
		// the database path, so the list reflects rows just written rather than the in-memory
		// copy.
		Bundle bundle = getArguments();
		if(bundle != null){
			if(bundle.getString("from").equalsIgnoreCase("HomeScreen") || bundle.getString("from").equalsIgnoreCase("NewBroadcast"))
				isLoadFromDB = true;
		}
		
		userName = Utils.getStringPref(getActivity(), "userName");
		accessToken = Utils.getStringPref(getActivity(), "userAuthToken");
		// Clearing the adapter makes the next updateListview take the branch that also installs
		// the click, scroll and long-click listeners.
		baseAdapter = null;

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Viewing the list clears the stored pending notification messages.
		Utils.saveStringPref(getActivity(), "notificationMessages", "");
		dbBroadcastManger = Utils.getBroadcastManager(getActivity());
		View view = inflater.inflate(R.layout.chatayout, container,
				false);
		chatListView = (ListView) view.findViewById(R.id.chatList);
		newBroadcastNav = (ImageView) view.findViewById(R.id.newBroadcastNav);
		noActivity = (ImageView) view.findViewById(R.id.noActivity);
		messageSearch = (EditText) view.findViewById(R.id.messageSearch);
		searchLayout = (RelativeLayout) view
				.findViewById(R.id.searchBoxLayout);
		cancelText = (ImageButton) view.findViewById(R.id.cancel);
		// Clearing the text fires afterTextChanged, which re-filters with an empty string.
		cancelText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				messageSearch.setText("");
			}
		});

		messageSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The trimmed text is passed to the adapter's filter; before the first adapter
				// exists, typing has no effect.
				String text = messageSearch.getText().toString().trim();
				if (baseAdapter != null) {
					baseAdapter.filter(text);
				}
			}
		});

		newBroadcastNav.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				System.out.println("clicked *******" );
				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				Fragment newbroadCast = new NewBroadcast();
				Bundle bundel = new Bundle();
				bundel.putString("comingFrom", "ChatListFragment");
				newbroadCast.setArguments(bundel);
				ft.replace(R.id.fragmentContainer, newbroadCast);
				ft.commit();
				// Tells the host activity which screen is now shown.
				mCallback.onFragmentAttached(6);
			}
		});
		
		
		// Three-way source choice: the cached controller list (after dropping expired entries)
		// when it is non-empty and no DB reload was requested. Otherwise the database, whose rows
		// also replace the controller's data. If both are empty, the empty-state image is shown
		// and the server sync starts, but only when the "IS_SYNC" preference is not "true".
		if(LeoForceApplication.getDataController().getBroadcastDTO() != null &&
				LeoForceApplication.getDataController().getBroadcastDTO().getBroadCastList().size() > 0  && !isLoadFromDB){
			System.out.println("data is there *******" );
			chatListHolder.clear();
			
				//remove broadcast and messages which are expierd based on left time
			removeExpierdBroadcasts(LeoForceApplication.getDataController().getBroadcastDTO().getBroadCastList());
			chatListHolder.addAll(LeoForceApplication.getDataController().getBroadcastDTO().getBroadCastList());
			updateListview();
		}else{
			System.out.println("data is not there *******" );
			// Get broad cast information from the database
			List<Broadcast> brodcasts = dbBroadcastManger.getAllBroadcastLists();
			if(brodcasts != null && brodcasts.size() > 0){
				LeoForceApplication.getDataController().deleteBroadcast();
				LeoForceApplication.getDataController().setBroadCastData(brodcasts);
				chatListHolder.clear();
				chatListHolder.addAll(brodcasts);
				updateListview();
				}else{
					noActivity.setVisibility(View.VISIBLE);
					chatListView.setVisibility(View.INVISIBLE);
					//call sync 
					if(!Utils.getStringPref(getActivity(), "IS_SYNC").equalsIgnoreCase("true")){
						GetChatHistory chatHisGeturl = new GetChatHistory();
						chatHisGeturl.execute();
					}	
				}
			}
		
		
		return view;
	}

	@Override
	public void onResume() {
		// Each resume clears pending notification messages and the launcher badge count, and
		// resets the search so the full list is shown again.
		Utils.saveStringPref(getActivity(), "notificationMessages", "");
		ShortcutBadger.removeCount(getActivity());
		if(messageSearch != null) {
			messageSearch.setText("");
		}
		super.onResume();
	}

	@Override
	public void onAttach(Activity activity) {
		System.out.println(" onAttach activity " + activity);
		// Registration here is paired with deleteObserver in onDetach, so update is only delivered
		// while attached.
		myActivty = activity;
		mApp = LeoForceApplication.getAppContxt();
		mApp.addObserver(this);
		// The host activity must implement OnFragmentCreated, or this cast throws
		// ClassCastException.
		mCallback = (OnFragmentCreated) activity;
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		mApp.deleteObserver(this);
		myActivty = null;
		super.onDetach();
	}

	/**
	 * Sorts chatListHolder in reverse natural order of Broadcast and installs a fresh adapter on
	 * every call. Listeners are attached only when no adapter existed before. With an empty list,
	 * only the empty-state image is shown.
	 */
	public void updateListview() {
		System.out.println("list size in updateListview"
				+ chatListHolder.size());
		if (chatListHolder.size() > 0) {
			System.out.println("chatListView ****** " + chatListView + "   baseAdapter ********" + baseAdapter);
			Collections.sort(chatListHolder,Collections.reverseOrder());
			if (noActivity != null)
				noActivity.setVisibility(View.INVISIBLE);
			if (chatListView != null)
				chatListView.setVisibility(View.VISIBLE);
			if (chatListView != null ) {
				if (baseAdapter != null) {
					baseAdapter = new ChatListAdapter(getActivity(),chatListHolder);
					chatListView.setAdapter(baseAdapter);
				} else {
					System.out.println("adapter called (((" + chatListHolder.size());
					baseAdapter = new ChatListAdapter(getActivity(),chatListHolder);
					chatListView.setAdapter(baseAdapter);
					// Opens the detail screen for the tapped broadcast, passing its id under
					// "broadCastId".
					chatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int position, long arg3) {
							FragmentTransaction ft = getFragmentManager()
									.beginTransaction();
							Fragment chatDetails = new OneTwoOneChatDetails();
							Bundle bundel = new Bundle();
							bundel.putString("broadCastId",chatListHolder.get(position).getId());
							chatDetails.setArguments(bundel);
							ft.replace(R.id.fragmentContainer, chatDetails);
							ft.commit();
							mCallback.onFragmentAttached(4);//for one to one chat details page
						}
					});

					chatListView.setOnScrollListener(new AbsListView.OnScrollListener() {
						// Holds the first visible row index seen by onScroll; it starts at 1 so
						// the search box stays untouched until a real scroll reports a position.
						int firstVisibleItemListView = 1;

						@Override
						public void onScrollStateChanged(AbsListView visibleListView,
								int scrollState) {
							// The search box is shown only when scrolling stops at the top (index
							// 0) and hidden only when it stops with index 1 first. For example,
							// stopping at index 5 leaves its visibility as it was.
							if (firstVisibleItemListView == 0 && scrollState == SCROLL_STATE_IDLE) {
								// Fully scrolled to the top of the ListView
								searchLayout.setVisibility(View.VISIBLE);
							} else if (firstVisibleItemListView == 1 && scrollState == SCROLL_STATE_IDLE) {
								searchLayout.setVisibility(View.GONE);
							}

						}

						@Override
						public void onScroll(AbsListView arg0,
								int firstVisibleItem,
								int arg2,
								int totalItem) {
							firstVisibleItemListView = firstVisibleItem;
						}
					});

					chatListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> listView, View view,final int position, long id)
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setMessage("Do you want to delete the broadcast")
									.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
											// Nothing happens offline. When online, the local copy
											// is always deleted, but the server delete runs only
											// when the broadcast's sender matches the stored
											// userName (ignoring case).
											if (Utils.isConnected(getActivity())) {
												String broadCastId = chatListHolder.get(position).getId();
												String senderId = chatListHolder.get(position).getSenderUserId();

												deleteBroadcastFromDB(broadCastId);

												String uId = Utils.getStringPref(getActivity(),"userName");
												System.out.println("senderId ******** " + senderId + " UID **** " + uId);
												if (senderId.equalsIgnoreCase(uId)) {
													DeleteBroadcast delBroadCast = new DeleteBroadcast();
													delBroadCast.execute(broadCastId);
												}
											}
										}
									})
									.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									}).setTitle("Delete Broadcast");;
							Dialog dialog = builder.create();
							dialog.show();
							return true;
						}
					});
				}

			}
			
		} else {
			System.out.println("no activity *********");
			noActivity.setVisibility(View.VISIBLE);
			chatListView.setVisibility(View.INVISIBLE);
		}
	}


	/**
	 * Removes the broadcast from the controller's list and from the database. The list is
	 * refreshed only when both succeed, meaning an index other than -1 and a DB result of exactly
	 * 1; otherwise an error dialog is shown.
	 */
	private void deleteBroadcastFromDB(String broadCastId){
		int position = deleteBroadCast(broadCastId);

		int isDeleted = Utils.getBroadcastManager(getActivity()).deleteBroadcast(broadCastId);

		System.out.println("isDeleted ********* " + isDeleted + "position ****" + position);
		// Both branches reload chatListHolder from the controller. With zero remaining broadcasts,
		// updateListview switches to the empty-state image.
		if (position != -1 && isDeleted == 1) {
			if (LeoForceApplication.getDataController().getBroadcastDTO() != null &&
					LeoForceApplication.getDataController().getBroadcastDTO().getBroadCastList().size() > 0) {
				chatListHolder.clear();
				chatListHolder.addAll(LeoForceApplication.getDataController().getBroadcastDTO().getBroadCastList());
				updateListview();
			}else if(LeoForceApplication.getDataController().getBroadcastDTO() != null &&
					LeoForceApplication.getDataController().getBroadcastDTO().getBroadCastList().size() == 0){
				chatListHolder.clear();
				chatListHolder.addAll(LeoForceApplication.getDataController().getBroadcastDTO().getBroadCastList());
				updateListview();
			}


		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("Broadcast is not deleted try again")
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					})
					.setTitle("Delete Broadcast");
			Dialog dialog = builder.create();
			dialog.show();
		}

	}

	/**
	 * Removes the first broadcast in the controller's list whose id equals broadCastId and returns
	 * its former index, or -1 when none matches. Removal mutates the shared controller list
	 * directly.
	 */
	private int deleteBroadCast(String broadCastId){

		System.out.println("delete broadcast is called *****" + broadCastId);
		int deleteIndex = -1;
		List<Broadcast> brs = LeoForceApplication.getDataController().getBroadcastDTO().getBroadCastList();
		for (int i = 0; i < brs.size(); i++) {
			if (broadCastId.equals(brs.get(i).getId())) {
				brs.remove(i);
				deleteIndex = i;
				System.out.println("delete broadcast at position  *****" + deleteIndex);
				return i;
			}
		}

	return deleteIndex;}
	 

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);	
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}
	
	/**
	 * Walks a copy of the list so that removing from broadcasts does not shift the indices being
	 * iterated. An entry is removed when Utils.compareTo(currentUtcTime, expiry) returns 0 or a
	 * positive number.
	 */
	public void removeExpierdBroadcasts(List<Broadcast> broadcasts){
		String currDate = Utils.utcTimeStamp();
		
		List<Broadcast> messageListTemp = new ArrayList<>();
		messageListTemp.addAll(broadcasts);
		
		for(int i= 0; i < messageListTemp.size(); i++){
			String eDate = messageListTemp.get(i).getExpiry();
			//find out the expiered broadcast based on date
				int isExpierd = Utils.compareTo(currDate, eDate);
				System.out.println("title "+ messageListTemp.get(i).getTitle() +" isExpierd *****" + isExpierd);
				if(isExpierd == 0 || isExpierd > 0){
					broadcasts.remove(messageListTemp.get(i));
				}	
		}
	
	}
	
	/**
	 * This class is used to get broad history from the service 
	 */
	private class GetChatHistory extends AsyncTask {
		/**
		 * Modal and non-cancelable, so the user cannot interact until onPostExecute dismisses it.
		 */
		ProgressDialog ringProgressDialog;
		String response = "";
		String parseResponse ="";
		/**
		 * Set only after a non-empty response is processed without an exception; it gates the
		 * "IS_SYNC" preference that stops future automatic syncs.
		 */
		boolean isSynced = false;

		@Override
		protected void onPreExecute() {
			
			System.out.println(" Synching chat hostory ************");
			 ringProgressDialog = ProgressDialog.show(getActivity(), "", "Syncing chat history...", true);
			 ringProgressDialog.setCancelable(false);
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			String userId = Utils.getStringPref(getActivity(), "userName");
			String token = Utils.getStringPref(getActivity(), "userAuthToken");
			String deviceId = Utils.getAndroidId(getActivity());
			String since = "0";
			String records = "30"; 
			
			// Requests the user's chat history from start 0 with a count of 30.
			String URL = "http://" + Constants.API_SERVER + "/MessageApi/api/chathistory?username="+ userId +"&start=" + since + "&count=" + records ;
			System.out.println(" Synching chat hostory URL************" + URL);
			try {
				response = ServiceDeligate.getData(URL,userId,token,deviceId);
				if (!response.equalsIgnoreCase("")) {
					
					List<Broadcast> broadcastsList = Utils.parseChatHistory(response);
					// The managers are created lazily here because dbBroadcastMessageManger is
					// never set elsewhere in this class.
					if(dbBroadcastManger == null){
						dbBroadcastManger = Utils.getBroadcastManager(getActivity());
					}
					if(dbBroadcastMessageManger == null){
						dbBroadcastMessageManger = Utils.getBroadcastMessageManager(getActivity());
					}
					
					if (broadcastsList != null && broadcastsList.size() > 0) {
						for (int i = 0; i < broadcastsList.size(); i++) {
							Broadcast broadcast = broadcastsList.get(i);
							// Get broadcast information with broad cast id
							List<Broadcast> broadcastFromDb = dbBroadcastManger.getBroadcastById(broadcast.getId());
							// Upsert: an existing broadcast only gets its two last-updated
							// timestamps refreshed, keeping its other stored fields. An unknown id
							// is inserted whole.
							if(broadcastFromDb != null && broadcastFromDb.size() > 0){
								// If broad cast already in database then update it
								Broadcast broadcastTemp = broadcastFromDb.get(0);
								broadcastTemp.setLastMessageUpdated(broadcast.getLastMessageUpdated());
								broadcastTemp.setLastUpdated(broadcast.getLastUpdated());
								// Update broadcast information
								int isUpdated = dbBroadcastManger.updateBroadcast(broadcastTemp);
								System.out.println("isUpdated **********" + isUpdated);
								
							}else{
								// add the new broadcast to the data base
								int isAdded = dbBroadcastManger.addBroadcast(broadcast);
								System.out.println("addBroadcast **********" + isAdded);
							}
							
							// Add and update message list
							List<BroadcastMessage> messageList = broadcast.getBroadcastList();
							System.out.println("messageList ****" + (messageList != null ? messageList.size() : 0));
							if (messageList != null && messageList.size() > 0) {
								for (int j = 0; j < messageList.size(); j++) {
									// Get broadcast message information with message id
									System.out.println("messageList.get(j).getMessageID() ****" + messageList.get(j).getMessageID());
									List<BroadcastMessage> message = dbBroadcastMessageManger
											.getBroadcastMessagesByMessageId(messageList
													.get(j).getMessageID());
									System.out.println("message ****" + message);
									// A message is inserted only when no stored message has its id
									// (the lookup returns null or an empty list), so re-syncing
									// never duplicates messages.
									if(message != null && message.size() == 0){
										System.out.println("message ****" + message.size());
										int isBroadcastMsgAdded = dbBroadcastMessageManger.addMessage(messageList.get(j));
										System.out.println("isBroadcastMsgAdded **********" + isBroadcastMsgAdded);	
									}else if(message == null){
										int isBroadcastMsgAdded = dbBroadcastMessageManger.addMessage(messageList.get(j));
										System.out.println("else isBroadcastMsgAdded **********" + isBroadcastMsgAdded);
									}
									
								}
							}

						}
					}
					isSynced = true;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			if (ringProgressDialog.isShowing()) {
				ringProgressDialog.dismiss();
			}
			if (isSynced)
				Utils.saveStringPref(getActivity(), "IS_SYNC", "true");

			// Reloads from the database whether or not the sync succeeded, so rows written before
			// a failure still appear. An empty result shows the empty-state image.
			List<Broadcast> brodcasts = dbBroadcastManger.getAllBroadcastLists();
			if(brodcasts != null && brodcasts.size() > 0){
				LeoForceApplication.getDataController().deleteBroadcast();
				LeoForceApplication.getDataController().setBroadCastData(brodcasts);
				chatListHolder.clear();
				chatListHolder.addAll(brodcasts);
				updateListview();
			}else{
				noActivity.setVisibility(View.VISIBLE);
				chatListView.setVisibility(View.INVISIBLE);
			}

			super.onPostExecute(result);
		}

	}
	
	/**
	 * This class is used to delete the broad cast with the broadcast id
	 */
	
	private class DeleteBroadcast extends AsyncTask {
		String response = "";
		String broadCastId = "";
		/**
		 * The activity is captured when the task is created, so the background work still has a
		 * context after the fragment detaches.
		 */
		Activity activity = getActivity();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Object[] params) {
			broadCastId = params[0].toString();
			System.out.println("msgId ***" + broadCastId);
			String userName = Utils.getStringPref(activity,"userName");
			String authToken = Utils.getStringPref(activity,"userAuthToken");
			String devId = Utils.getAndroidId(activity);
			// The server receives the credentials as one colon-joined header, e.g. user "u", token
			// "t" and device "d" give "u:t:d".
			String tokenHeader = userName + ":" + authToken + ":" + devId;
			String URL = "http://" + Constants.API_SERVER + "/MessageApi/api/chatuser"+"?broadcastid="+ broadCastId;
			// The response is only logged; the list was already updated locally before this task
			// ran.
			response = ServiceDeligate.deleteBroadcastOrMessage(URL, tokenHeader);
			System.out.println("response ***" + response);
			return response;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
		}
	}
		
	}
