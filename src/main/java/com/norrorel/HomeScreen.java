/*
 * Runs the app's main tabbed screen: a bottom bar of four tabs (chat list, contacts, settings,
 * broadcast) swaps fragments into one container, and a currentFragment code records which screen
 * is showing so Back can step to the matching tab or close the activity. On creation it checks the
 * stored credentials and sends the user to sign-up if any is missing. Otherwise it starts push
 * registration if needed, the chat connection service and a background login, then loads or
 * fetches groups and asks the video service to resend pending items. While alive it watches device
 * contacts and, after a one-second debounce, syncs additions and deletions into the local database
 * and shared data controller, then broadcasts REGISTRATION_COMPLETE locally.
 */
package com.norrorel;

import com.norrorel.utils.Constants;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrorel.db.DatabaseContactManager;
import com.norrorel.db.DatabaseGroupUserManager;
import com.norrorel.gcm.GCMRegistrationIntentService;
import com.norrorel.model.Contact;
import com.norrorel.model.Group;
import com.norrorel.model.GroupUser;
import com.norrorel.services.OpenFireConnection;
import com.norrorel.services.SendVideoService;
import com.norrorel.utils.OnFragmentCreated;
import com.norrorel.utils.ResponseParser;
import com.norrorel.utils.ServiceDeligate;
import com.norrorel.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.json.JSONObject;
import org.json.XML;

/**
 * Implements Observer with an empty update, and OnFragmentCreated so hosted fragments can report
 * their screen code through onFragmentAttached.
 */
public class HomeScreen extends FragmentActivity implements Observer  ,OnFragmentCreated{

	LinearLayout bottomLayout;
	TextView bottomLine;
	LinearLayout chatLayout,contactsLayout,settingsLayout,broadcastLayout;
	ImageView chatImg,contactsImg,broadcastImg,settingsImg;
	TextView mesgTxt,contactTxt,settingTxt,broadCastTxt;
	FragmentTransaction transaction;
	FragmentManager fragmentManager;
	Animation animShow, animHide;
	Typeface semibold;
	/**
	 * Each tab fragment is created on its first use and then reused, so returning to a tab
	 * reattaches the same instance. They are framework fragments, which is why they go through
	 * getFragmentManager rather than the support manager.
	 */
	Fragment chatListFragment,ContactFragment,SettingsFragment,broacastFragment;
	/**
	 * Screen code read by onBackPressed. The tab clicks set 1, 2, 3 and 9, and every other code
	 * arrives only through onFragmentAttached. It starts at 0, which Back treats like a top-level
	 * tab and closes on.
	 */
	private int currentFragment;
    /**
     * Guards onResume so the contacts observer is registered at most once per activity instance.
     */
    private boolean idObserverRegistred =false;
	/**
	 * These three values are read once in onCreate and sent with every server request the inner
	 * tasks make.
	 */
	String userName = "";
	String accessToken = "";
	String deviceID ="";
	/*
	 * currentFragment: chat list -> 1, contacts -> 2, settings -> 3, broadcast -> 9
	 */
	
	
	
	public void hidebottomUI() {
		
		// Hides the separator line and the tab bar together; showBottomUI restores both, so
		// through these methods the two always toggle as a pair.
		bottomLine.setVisibility(View.GONE);
		bottomLayout.setVisibility(View.GONE);
		
	}

	public void showBottomUI() {
		
		System.out.println("showBottomUI");
		bottomLine.setVisibility(View.VISIBLE);
		bottomLayout.setVisibility(View.VISIBLE);
		
	}

	@Override
	public void update(Observable observers, Object data) {
	}
	
	@Override
	public void onFragmentAttached(int index) {

		currentFragment = index;

		// Only code 1 repaints the tab bar here. Any other reported code changes just what Back
		// does, and the highlighted tab stays as it was.
		if (currentFragment == 1) {
			contactsImg.setBackgroundResource(R.drawable.contacts);
			settingsImg.setBackgroundResource(R.drawable.settings);
			chatImg.setBackgroundResource(R.drawable.messages_hover);
			broadcastImg.setBackgroundResource(R.drawable.broadcast);
			
			mesgTxt.setTextColor(getResources().getColor(R.color.green));
			broadCastTxt.setTextColor(getResources().getColor(R.color.footergrey));
			contactTxt.setTextColor(getResources().getColor(R.color.footergrey));
			settingTxt.setTextColor(getResources().getColor(R.color.footergrey));
			
		}
	}
	
	@Override
	protected void onResume() {
		// onResume runs on every return to the screen, so without the flag the same observer would
		// be registered again each time.
		if(!idObserverRegistred){
			registerContentObserver();
		}
		super.onResume();
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homescreen);
		// The typeface loaded here is applied to the four tab labels further down.
		semibold = Typeface.createFromAsset(getAssets(), "aileron-regular.otf");
		userName =	Utils.getStringPref(HomeScreen.this, "userName");
		accessToken =	Utils.getStringPref(HomeScreen.this, "userAuthToken");
		
		
		deviceID =	Utils.getAndroidId(HomeScreen.this);
		String gcmRegistration = Utils.getStringPref(HomeScreen.this,"REGISTRATION_COMPLETE");
		System.out.println("gcmRegistration **"+gcmRegistration);
		// Registration starts when the stored flag is empty or "false"; any other stored value
		// skips it.
		if (gcmRegistration.equalsIgnoreCase("") ||gcmRegistration.equalsIgnoreCase("false") ) {
			Intent intentService = new Intent(HomeScreen.this, GCMRegistrationIntentService.class);
		    startService(intentService);	
		}
		
		
		
		

		// These two views are looked up before the credential check; every other view is looked up
		// after it, so on the redirect path only these two are set.
		bottomLayout=(LinearLayout)findViewById(R.id.bottomLayout);
		bottomLine = (TextView)findViewById(R.id.bottomLine);
		/*
		 * if the credentials are stored, start the service that opens the
		 * connection to the openfire server
		 */
		String userName =	Utils.getStringPref(HomeScreen.this, "userName");
		// All three stored values must be non-empty for the screen to stay open.
		String password =  Utils.getStringPref(HomeScreen.this, "userPassword");
		String authToken =	Utils.getStringPref(HomeScreen.this, "userAuthToken");
		
		/*
		 * if user name,password or authtoken are empty then redirect to registration screen
		 */
		if(userName.equalsIgnoreCase("")|| password.equalsIgnoreCase("") || authToken.equalsIgnoreCase("")){
			// A missing credential wipes the whole "Preference" file with a synchronous commit,
			// then the activity opens sign-up, finishes and returns, so none of the setup below
			// runs.
			SharedPreferences prefs = getSharedPreferences("Preference",MODE_PRIVATE);
			prefs.edit().clear().commit();
			Intent i = new Intent(HomeScreen.this, SignUpScreen.class);
			startActivity(i);
			finish();
			return;
		}else{
			// Reached only with complete credentials, so the connection service never starts for a
			// signed-out user.
			startService(new Intent(HomeScreen.this, OpenFireConnection.class));
		}
		
		

		chatImg = (ImageView) findViewById(R.id.chatIcon);
		mesgTxt = (TextView) findViewById(R.id.mesgTxt);

		contactsImg = (ImageView) findViewById(R.id.contactsIcon);
		contactTxt = (TextView) findViewById(R.id.contactTxt);

		settingsImg = (ImageView) findViewById(R.id.settingsIcon);
		settingTxt = (TextView) findViewById(R.id.settingTxt);
		
		broadcastImg = (ImageView) findViewById(R.id.broadCastIcon);
		broadCastTxt = (TextView) findViewById(R.id.broadCastTxt);
		broadcastLayout = (LinearLayout) findViewById(R.id.broadcastLayout);

		mesgTxt.setTypeface(semibold);
		broadCastTxt.setTypeface(semibold);
		contactTxt.setTypeface(semibold);
		settingTxt.setTypeface(semibold);

		chatLayout = (LinearLayout) findViewById(R.id.chatLayout);
		contactsLayout = (LinearLayout) findViewById(R.id.contactsLayout);
		settingsLayout = (LinearLayout) findViewById(R.id.settingsLayout);

		// The same manager is reused by every tab switch and by onBackPressed.
		fragmentManager = getFragmentManager();

		transaction = fragmentManager.beginTransaction();
		chatListFragment = new ChatListFragment();
		Bundle bundle = new Bundle();
		// The "from" argument tells ChatListFragment it was opened by this screen.
		bundle.putString("from", "HomeScreen");
		chatListFragment.setArguments(bundle);

		// The first fragment is added rather than replaced because the container starts empty on
		// creation.
		transaction.add(R.id.fragmentContainer, chatListFragment);
		transaction.commit();
		
		// The chat login runs in a background task because it does network work that must stay off
		// the main thread.
		GetConnection connect = new GetConnection();
		connect.execute();
		
		
		
		String expiryTime = Utils.getStringPref(HomeScreen.this, "defaultExpiryTime");
		// The default is written only when nothing is stored, so a value the user already has is
		// kept.
		if(expiryTime.equalsIgnoreCase("")){
			Utils.saveStringPref(HomeScreen.this, "defaultExpiryTime", "10080");
		}
		
		
		
		// Only the three non-chat labels are greyed here; the chat label keeps the colour it
		// already has.
		broadCastTxt.setTextColor(getResources().getColor(R.color.footergrey));
		contactTxt.setTextColor(getResources().getColor(R.color.footergrey));
		settingTxt.setTextColor(getResources().getColor(R.color.footergrey));
		
		
		
		chatLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if (chatListFragment == null) {
					chatListFragment = new ChatListFragment();
				}
				// A committed transaction can't be reused, so every tab switch begins a fresh one
				// and stores it in the shared field.
				transaction = fragmentManager.beginTransaction();
				transaction.replace(R.id.fragmentContainer, chatListFragment);
				transaction.commit();
				// Code 1 marks the chat list as a top-level tab, so a later Back closes the
				// activity.
				currentFragment = 1;
				
				contactsImg.setBackgroundResource(R.drawable.contacts);
				settingsImg.setBackgroundResource(R.drawable.settings);
				chatImg.setBackgroundResource(R.drawable.messages_hover);
				broadcastImg.setBackgroundResource(R.drawable.broadcast);
				
				mesgTxt.setTextColor(getResources().getColor(R.color.green));
				broadCastTxt.setTextColor(getResources().getColor(R.color.footergrey));
				contactTxt.setTextColor(getResources().getColor(R.color.footergrey));
				settingTxt.setTextColor(getResources().getColor(R.color.footergrey));

			}
		});
		
		broadcastLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Created on first click and reused on later clicks, like the other tabs.
				if (broacastFragment == null) {
					broacastFragment = new BroadcastFragment();
				}
				
				transaction = fragmentManager.beginTransaction();
				transaction.replace(R.id.fragmentContainer, broacastFragment);
				transaction.commit();
				// Broadcast uses code 9 rather than 4, so Back from it closes the activity.
				currentFragment = 9;
				
				contactsImg.setBackgroundResource(R.drawable.contacts);
				settingsImg.setBackgroundResource(R.drawable.settings);
				chatImg.setBackgroundResource(R.drawable.messages);
				broadcastImg.setBackgroundResource(R.drawable.broadcast_hover);
				
				mesgTxt.setTextColor(getResources().getColor(R.color.footergrey));
				broadCastTxt.setTextColor(getResources().getColor(R.color.green));
				contactTxt.setTextColor(getResources().getColor(R.color.footergrey));
				settingTxt.setTextColor(getResources().getColor(R.color.footergrey));

			}
		});
		
		
		

		contactsLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if (ContactFragment == null) {
					ContactFragment = new ContactsFragment();
				}
				transaction = fragmentManager.beginTransaction();
				transaction.replace(R.id.fragmentContainer, ContactFragment);
				transaction.commit();
				// Code 2 marks the contacts tab as top level.
				currentFragment = 2;
				
				contactsImg.setBackgroundResource(R.drawable.contacts_hover);
				settingsImg.setBackgroundResource(R.drawable.settings);
				chatImg.setBackgroundResource(R.drawable.messages);
				broadcastImg.setBackgroundResource(R.drawable.broadcast);
				
				mesgTxt.setTextColor(getResources().getColor(R.color.footergrey));
				broadCastTxt.setTextColor(getResources().getColor(R.color.footergrey));
				contactTxt.setTextColor(getResources().getColor(R.color.green));
				settingTxt.setTextColor(getResources().getColor(R.color.footergrey));

			}
		});

		settingsLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if (SettingsFragment == null) {
					SettingsFragment = new SettignsFragment();
				}
				transaction = fragmentManager.beginTransaction();
				transaction.replace(R.id.fragmentContainer, SettingsFragment);
				transaction.commit();
				// Code 3 marks the settings tab as top level.
				currentFragment = 3;
				
				contactsImg.setBackgroundResource(R.drawable.contacts);
				settingsImg.setBackgroundResource(R.drawable.settings_hover);
				chatImg.setBackgroundResource(R.drawable.messages);
				broadcastImg.setBackgroundResource(R.drawable.broadcast);
				
				mesgTxt.setTextColor(getResources().getColor(R.color.footergrey));
				broadCastTxt.setTextColor(getResources().getColor(R.color.footergrey));
				contactTxt.setTextColor(getResources().getColor(R.color.footergrey));
				settingTxt.setTextColor(getResources().getColor(R.color.green));

			}
		});
		
		
		// Groups come from the local database when it has any. With none stored they are fetched
		// from the server, and a null list skips group loading entirely.
		List<Group> groupList = Utils.getGroupManager(HomeScreen.this).getAllGroupLists();
		System.out.println("groupList &&&&"+groupList);
		if(groupList != null){
			// An empty local table triggers the server fetch in GetAllGroups, which parses and
			// stores the groups itself.
			if(groupList.size() == 0){
				System.out.println("groupList &&&&"+groupList);
				GetAllGroups getGroups = new GetAllGroups();
				getGroups.execute();
			}else{
				DatabaseGroupUserManager databaseGroupUserManager = Utils.getGroupUserManager(HomeScreen.this);
				for(int i=0;i<groupList.size();i++){
				
					int groupId=groupList.get(i).getGroupId();
					System.out.println("groupId*** "+groupId);
					
					// Each group gets its member list from the group-user table before the groups
					// are handed to the data controller.
					List<GroupUser> groupUserList = databaseGroupUserManager.getGroupsUsersById(groupList.get(i).getGroupId());
					System.out.println("groupUserList*** "+groupUserList.size());
					
					groupList.get(i).setGropUsers(groupUserList);
				}
					
				// The controller's groups are cleared first and then replaced wholesale, so no
				// stale group survives the reload.
				LeoForceApplication.getDataController().deleteAllGroups();
				LeoForceApplication.getDataController().setGroupsData(groupList);
			}
		}
		
		// Runs on every creation that gets past the credential check.
		sendPendingBroadcasts();
		
	}
	
	public void sendPendingBroadcasts(){
		Intent sendPendingVideos = new Intent(HomeScreen.this, SendVideoService.class);
		// The "pending" extra is how the service is asked to resend queued items rather than start
		// a new send.
		sendPendingVideos.putExtra("pending", "pending");
		startService(sendPendingVideos);
	}
	
	public void registerContentObserver(){
		idObserverRegistred =true;
    	// With notifyForDescendants set to true, a change to any URI under the contacts URI also
    	// triggers the observer.
    	getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactContentObserver);
    }
	
	@Override
	protected void onPause() {
		
		super.onPause();
	}
	
	
	@Override
	protected void onDestroy() {
		// Unregisters the observer that onResume registered, ending contact syncing when the
		// activity is destroyed.
		getContentResolver().unregisterContentObserver(contactContentObserver);
		super.onDestroy();
	}
	
	
	ContactContentObserver contactContentObserver = new ContactContentObserver();

	private class ContactContentObserver extends ContentObserver {

		public ContactContentObserver() {
			// With a null handler, onChange is not posted to a Handler; it runs on whichever
			// thread delivers the notification.
			super(null);
		}

		@Override
		public void onChange(boolean selfChange) {
			System.out.println("some change happenned");
            // Debounce: the first change schedules one sync 1000 ms later and sets the flag, and
            // later changes in that window are ignored. For example, three edits 200 ms apart
            // produce a single sync that sees all three.
            if(!observerCalled){
                observerCalled =true;
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
				
                    @Override
                    public void run() {
                        
                        DatabaseContactManager dbContactManager = Utils.getContactManager(HomeScreen.this);
                        List<Contact> dbContacts = dbContactManager.getAllContactLists();
                        
                        String uName = Utils.getStringPref(HomeScreen.this, "userName");
                        // Current device contacts are compared against the database copy to find
                        // what was added and what was deleted.
                        List<Contact> contactList = Utils.getContacts(HomeScreen.this,uName);
                        
                        List<Contact> addedContacts = Utils.getAddedContacts(dbContacts, contactList);
                        
                        // Additions are sent to GetContactType, which asks the server whether each
                        // one is registered before saving it.
                        if(addedContacts != null && addedContacts.size() > 0){
                        
                            GetContactType getContactType = new GetContactType(addedContacts);
                            getContactType.execute();

                        }
                        
                        

                        // Deletions are handled right here on the timer thread, with no server
                        // call.
                        List<Contact> deletedContacts = Utils.getDeletedContacts(dbContacts,
                                contactList);

                        if (deletedContacts.size() > 0) {
                            
                            // After removing rows, the controller's contact list is rebuilt from
                            // the database so it matches what was just stored.
                            Utils.removeDeletedContactsFromDB(dbContactManager, dbContacts,
                                    deletedContacts);
                            LeoForceApplication.getDataController().deleteAllContacts();
                            LeoForceApplication.getDataController().setContactsData(dbContactManager.getAllContactLists());
                            // The REGISTRATION_COMPLETE local broadcast serves as the signal that
                            // contact data changed, both here and after additions are saved.
                            Intent registrationComplete = new Intent("REGISTRATION_COMPLETE");
                            LocalBroadcastManager.getInstance(HomeScreen.this).sendBroadcast(
                                    registrationComplete);

                        }

                        // Clearing the flag at the end of the timer task lets the next contact
                        // change schedule a new sync.
                        observerCalled = false;	
                    }
                }, 1000);
            }
            super.onChange(selfChange);
		}
	}
	
	/**
	 * Shared between onChange and the timer task, which run on different threads.
	 */
	boolean observerCalled = false;

	/**
	 * Raw AsyncTask with no result: it classifies newly added contacts through the server, saves
	 * them and refreshes the shared contact data.
	 */
	private class GetContactType extends AsyncTask {

		private List<Contact> serverContactList = new ArrayList<Contact>();
		private String response ="";
		private List<Contact> addedContacts;

		public GetContactType(List<Contact> contactList) {
			this.addedContacts = contactList;
		}

		protected Object doInBackground(Object[] params) {

			String registerUserNumber = Utils.getStringPref(
					HomeScreen.this, "userName");

			// One request covers all added contacts, together with the user's own number.
			String postData = Utils.buildGetContactTypeRequestData(addedContacts,
					registerUserNumber);

			System.out.println("postData ***"+postData);
			
			
			try {
				// The request goes to the users endpoint and carries the token, device id and user
				// name.
				String URL = "http://" + Constants.SERVER + "/MessageApi/api/users?";
				response = ServiceDeligate.postDataMethod(URL, postData, accessToken, deviceID, userName);

				System.out.println("serverContactList response " + response );
				
				
				// The parsed map has a phone number as key and a string flag as value; "true" in
				// any letter case means registered.
				HashMap<String, String> serverContactList = ResponseParser.parseGetContactTypeResponse(response);
				
				
				for(int i=0;i<addedContacts.size();i++) {
					String number = addedContacts.get(i).getContactMobileNumber();
					// Numbers longer than 10 characters are cut to their last 10 to match the
					// map's keys, for example "+919876543210" becomes "9876543210"; shorter
					// numbers are looked up unchanged.
					if(number.length()>10)
						number = number.substring(number.length()-10);
					// A contact whose number is missing from the response keeps whatever type it
					// already had, while any value other than "true" marks it "unregister".
					if(serverContactList.containsKey(number)){
						if(serverContactList.get(number).equalsIgnoreCase("true")){
							addedContacts.get(i).setContactType("register");
						}else{
							addedContacts.get(i).setContactType("unregister");
						}
					}
				}
				
				DatabaseContactManager databaseContactManager = Utils.getContactManager(HomeScreen.this);
				
				// All added contacts are saved, classified or not, and the controller is then
				// rebuilt from the full table.
				databaseContactManager.addContactsAll(addedContacts);
				List<Contact> dbContacts = databaseContactManager.getAllContactLists();
				LeoForceApplication.getDataController().deleteAllContacts();
				LeoForceApplication.getDataController().setContactsData(dbContacts);
				Intent registrationComplete = new Intent("REGISTRATION_COMPLETE");
				LocalBroadcastManager.getInstance(HomeScreen.this).sendBroadcast(registrationComplete);
				
			} catch (Exception e) {
				// Any failure, from the network or from parsing, is only logged; if the request
				// fails, nothing is saved and no broadcast is sent.
				e.printStackTrace();
			}
			return null;
		}
	}
	@Override
	public void onBackPressed() {
		// Back is routed by the screen code, since the tab switches above don't add anything to
		// the back stack.
		System.out.println("currentFragment **** "+currentFragment);
		// SettignsFragment puts About on the back stack: Back from About returns to Settings
		if (fragmentManager.findFragmentById(R.id.fragmentContainer) instanceof AboutFragment && fragmentManager.popBackStackImmediate()) return;
		// Top-level codes close the activity. finish does not return from this method, but none of
		// these codes matches a later branch.
		if (currentFragment == 6 || currentFragment == 1
				|| currentFragment == 9 || currentFragment == 0 || currentFragment == 2 || currentFragment == 3) {
			finish();
		}

		// Code 4 returns to the chat list and sets code 1, so a second Back closes the activity.
		if (currentFragment == 4) {
			if (chatListFragment == null) {
				chatListFragment = new ChatListFragment();
			}

			transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.fragmentContainer, chatListFragment);
			transaction.commit();

			currentFragment = 1;
			
			contactsImg.setBackgroundResource(R.drawable.contacts);
			settingsImg.setBackgroundResource(R.drawable.settings);
			chatImg.setBackgroundResource(R.drawable.messages_hover);
			

		}
		
		// Code 11 returns to the broadcast tab and sets code 9.
		if (currentFragment == 11) {
			
			if (broacastFragment == null) {
				broacastFragment = new BroadcastFragment();
			}
            currentFragment = 9;
			transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.fragmentContainer, broacastFragment);
			transaction.commit();
			
			contactsImg.setBackgroundResource(R.drawable.contacts);
			settingsImg.setBackgroundResource(R.drawable.settings);
			chatImg.setBackgroundResource(R.drawable.messages);
			broadcastImg.setBackgroundResource(R.drawable.broadcast_hover);
			
			mesgTxt.setTextColor(getResources().getColor(R.color.footergrey));
			broadCastTxt.setTextColor(getResources().getColor(R.color.green));
			contactTxt.setTextColor(getResources().getColor(R.color.footergrey));
			settingTxt.setTextColor(getResources().getColor(R.color.footergrey));
		}

		// Codes 5, 7 and 8 return to the contacts tab and set code 2.
		if (currentFragment == 5 || currentFragment == 7 || currentFragment == 8) {
			if (ContactFragment == null) {
				ContactFragment = new ContactsFragment();
			}
			transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.fragmentContainer, ContactFragment);
			transaction.commit();
			currentFragment = 2;
			
			contactsImg.setBackgroundResource(R.drawable.contacts_hover);
			settingsImg.setBackgroundResource(R.drawable.settings);
			chatImg.setBackgroundResource(R.drawable.messages);

		}
		
		if(currentFragment == 7){
			if (chatListFragment == null) {
				chatListFragment = new ChatListFragment();
			}
			
			transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.fragmentContainer, chatListFragment);
			transaction.commit();
			currentFragment = 1;
			
			contactsImg.setBackgroundResource(R.drawable.contacts);
			settingsImg.setBackgroundResource(R.drawable.settings);
			chatImg.setBackgroundResource(R.drawable.messages_hover);
		}
		// Code 10 also returns to contacts and repaints every tab icon and label. Codes not listed
		// in any branch leave Back with no effect.
		if(currentFragment == 10){
			if (ContactFragment == null) {
				ContactFragment = new ContactsFragment();
			}
			currentFragment = 2;
			
			transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.fragmentContainer, ContactFragment);
			transaction.commit();
			
			contactsImg.setBackgroundResource(R.drawable.contacts_hover);
			settingsImg.setBackgroundResource(R.drawable.settings);
			chatImg.setBackgroundResource(R.drawable.messages);
			broadcastImg.setBackgroundResource(R.drawable.broadcast);
			
			mesgTxt.setTextColor(getResources().getColor(R.color.footergrey));
			broadCastTxt.setTextColor(getResources().getColor(R.color.footergrey));
			contactTxt.setTextColor(getResources().getColor(R.color.green));
			settingTxt.setTextColor(getResources().getColor(R.color.footergrey));
			
			
		}
	}
	
	private class GetAllGroups extends AsyncTask {

		
		

		
		protected Object doInBackground(Object[] params) {

			// The group query names this user as the group admin.
			String URL = "http://" + Constants.SERVER + "/MessageApi/api/chatgroup?adminGroupUser="+userName;
			
			
			try {
				String response = ServiceDeligate.getData(URL, userName, accessToken, deviceID);
				// The server replies in XML, which org.json converts to a JSONObject before
				// parsing.
				JSONObject jo = XML.toJSONObject(response);
				System.out.println("GetAllGroups jo ******"+jo);
				// The parser updates the stored group list itself; this task returns nothing.
				ResponseParser.parseAndUpdateGroupList(jo ,HomeScreen.this);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
	private class GetConnection extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			String uName = Utils.getStringPref(HomeScreen.this, "userName");
			String uPassword = Utils.getStringPref(HomeScreen.this, "userPassword");
			System.out.println("connection nulll"+LeoForceApplication.connecton);
			try {
				// With no connection object, a new connection is opened and logged in.
				if(LeoForceApplication.connecton==null){
					LeoForceApplication.getAppContxt().openXMPPConnection(uName, uPassword);
				}else if(!LeoForceApplication.connecton.isConnected() || !LeoForceApplication.connecton.isAuthenticated()){
					System.out.println("login completed need to send message");
					try {
						LeoForceApplication.getAppContxt().makeConnectionAvailable(uName, uPassword);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			} catch (XMPPException e1) {
				// Errors from opening the connection are only logged, so the activity carries on
				// without a live connection.
				System.out.println("Exception ***"+e1.getMessage());
				e1.printStackTrace();
			} catch (SmackException e1) {
				System.out.println("Exception ***"+e1.getMessage());
				e1.printStackTrace();
			} catch (IOException e1) {
				System.out.println("Exception ***"+e1.getMessage());
				e1.printStackTrace();
			}

			return null;
		}
	}

	
}
