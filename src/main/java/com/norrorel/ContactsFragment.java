/*
 * Shows the user's contacts in a searchable list, with groups first, then registered contacts,
 * then the rest, and lets the user open a group or a device contact, add a contact, create a group
 * or compose a broadcast. When the view is created, the list comes from the contacts held by the
 * application data controller, or else from the local database, or else from a background task
 * that reads the device contacts and asks the server which numbers are registered. The refresh
 * task compares the device contacts with the database and sends a REGISTRATION_COMPLETE local
 * broadcast, and its receiver reloads the database into the data controller and the list.
 * contactHolder is the list that all these paths share, and updateListView reorders it in place.
 */
package com.norrorel;

import com.norrorel.utils.Constants;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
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

import com.norrorel.adapters.ContactListAdapter;
import com.norrorel.db.DatabaseContactManager;
import com.norrorel.model.Contact;
import com.norrorel.model.Group;
import com.norrorel.utils.OnFragmentCreated;
import com.norrorel.utils.ResponseParser;
import com.norrorel.utils.ServiceDeligate;
import com.norrorel.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactsFragment extends Fragment{
	
	/**
	 * Device contacts read by GetContactType on its background thread, then copied into
	 * contactHolder on the UI thread in onPostExecute.
	 */
	List<Contact> contacts = new ArrayList<Contact>();
	/**
	 * Backing list handed to updateListView, which clears and refills it in display order, so
	 * afterwards it also holds the group rows.
	 */
	List<Contact> contactHolder = new ArrayList<Contact>();
	
	EditText searchEdit;
	RelativeLayout searchLayout;
	ListView listview;
	ContactListAdapter adapter;
	private ImageButton cancelText;
	OnFragmentCreated mCallback;
	/**
	 * Stops a second registration, since registerReceiver runs from both onCreate and onResume;
	 * onDestroy sets it back to false.
	 */
	private boolean isReceiverRegistered;

	RelativeLayout groupTextLayout;
	private ImageView goToCompose,refresh,addContact;

	/**
	 * Stays empty unless the arguments carry isContactAdded; any non-empty value makes
	 * onCreateView skip the in-memory copy and read the database instead.
	 */
	private String isContactAdded = "";
	
	DatabaseContactManager dbContactManager = null;
	private ProgressDialog dialog;
	private String userName, accessToken ,deviceID;
	private TextView nextTextView, createGroup;
	
	private BroadcastReceiver mContactRegistredBroadcastReceiver,mGroupsBroadcastReceiver;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Read once here and sent with every server request made by the two tasks.
		userName = Utils.getStringPref(getActivity(),"userName");
		accessToken = Utils.getStringPref(getActivity(),"userAuthToken");
		deviceID = Utils.getAndroidId(getActivity());
		dbContactManager = Utils.getContactManager(getActivity());
		
		if(getArguments() != null)
			isContactAdded = getArguments().getString("isContactAdded");

		// Runs on the REGISTRATION_COMPLETE local broadcast: it clears the search box so an old
		// filter doesn't hide the new rows, reloads all contacts from the database, replaces the
		// data controller's copy and rebuilds the list.
		mContactRegistredBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {			
				searchEdit.setText("");
				System.out.println("Local Broadcast receiver called mContactRegistredBroadcastReceiver ");
				List<Contact> contactList = dbContactManager.getAllContactLists();
				if(LeoForceApplication.getDataController()!=null){
					LeoForceApplication.getDataController().deleteAllContacts();
					LeoForceApplication.getDataController().setContactsData(contactList);
				}				
				contactHolder.clear();
				contactHolder.addAll(contactList);
				 updateListView(contactHolder);				
			}			 
		 };
		 
		mGroupsBroadcastReceiver= new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {			
				}			 
			 };
			 
		 registerReceiver();
		 
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Registers the local receiver that reloads the contact list once
	 * contact registration has completed.
	 */

	private void registerReceiver() {
		if (!isReceiverRegistered) {
			LocalBroadcastManager
					.getInstance(getActivity())
					.registerReceiver(mContactRegistredBroadcastReceiver,
							new IntentFilter("REGISTRATION_COMPLETE"));			
			isReceiverRegistered = true;
		}
	}
	
	public void onAttach(Activity activity) {
		// The hosting activity must implement OnFragmentCreated, or this cast throws
		// ClassCastException when the fragment attaches.
		mCallback = (OnFragmentCreated) activity;
		super.onAttach(activity);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.contactslayout, container, false);		
		searchEdit = (EditText) view.findViewById(R.id.contactSearch);
		listview = (ListView)view.findViewById(R.id.contactList);
		goToCompose  = (ImageView)view.findViewById(R.id.goToCompose);
		groupTextLayout = (RelativeLayout) view.findViewById(R.id.groupTextLayout);
		searchLayout = (RelativeLayout) view.findViewById(R.id.searchBoxLayout);
			
		refresh = (ImageView) view.findViewById(R.id.refresh);
		addContact = (ImageView) view.findViewById(R.id.addContact);
		
		// Opens the system insert-contact screen with request code 109; a contact saved there
		// shows up here only after the refresh button syncs it.
		addContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
		        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
		        startActivityForResult(intent, 109);
			}
		});
		
		// Syncs only the device contacts that were added or removed since the last database save.
		refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				GetContactTypeForAdded getContactType = new GetContactTypeForAdded();
				getContactType.execute();
			}
		});
				
		createGroup = (TextView) view.findViewById(R.id.createGroup);
		// Replaces this screen with group creation without a back stack entry, then notifies the
		// activity through mCallback with code 10.
		createGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				GroupCreate groupCreate = new GroupCreate();
				FragmentTransaction ft = getFragmentManager().beginTransaction();                                          
				 ft.replace(R.id.fragmentContainer, groupCreate);       
				 ft.commit();     
				mCallback.onFragmentAttached(10);
			}
		});
	
		cancelText = (ImageButton)view.findViewById(R.id.cancel);
		cancelText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				searchEdit.setText("");
			}
		});
		
		// Filtering runs in afterTextChanged on the trimmed text; adapter is null until
		// updateListView has run once, so typing before that is ignored.
		searchEdit.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {


			}

			public void afterTextChanged(Editable arg0) {
				String text = searchEdit.getText().toString().trim();
				if(adapter!=null){
					adapter.filter(text);
				}
			}
		});
		
		
		// Opens the compose screen and tags its arguments with where it was opened from.
		goToCompose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				NewBroadcast newBroadcast = new NewBroadcast();
				Bundle bundle = new Bundle();
				bundle.putString("comingFrom", "ContactsFragment");
				newBroadcast.setArguments(bundle);
				 FragmentManager fragManager = getFragmentManager();
		         FragmentTransaction fragTransaction = fragManager.beginTransaction();
		         fragTransaction.replace(R.id.fragmentContainer, newBroadcast);
		         fragTransaction.commit();
			}
		});
		
		// Chooses one of three sources: the in-memory copy when it is non-empty and no contact was
		// just added, otherwise the database, and if that is empty too, a full server lookup. For
		// example, a first launch with an empty database falls through to GetContactType.
		if(LeoForceApplication.getDataController().getContactsDTO()!=null
				&& LeoForceApplication.getDataController().getContactsDTO().getContactsList().size()>0
				&& isContactAdded.equalsIgnoreCase("")){
			List<Contact> contactList = LeoForceApplication.getDataController().getContactsDTO().getContactsList();
			contactHolder.clear();
			contactHolder.addAll(contactList);
			 updateListView(contactHolder);
		}else{
			List<Contact> contactList = dbContactManager.getAllContactLists();
			if(contactList!=null && contactList.size()>0){
				// The database copy replaces the data controller's contacts, so the next view
				// creation can take the in-memory path.
				LeoForceApplication.getDataController().deleteAllContacts();
				LeoForceApplication.getDataController().setContactsData(contactList);
				contactHolder.clear();
				contactHolder.addAll(contactList);
				  updateListView(contactHolder);
			}else{
				// Nothing cached locally, so fetch contact types from the server
				GetContactType getContactType = new GetContactType();
				getContactType.execute();
			}
		}
		return view;
	}
	
	@Override
	public void onResume() {
		// Does nothing while the flag set in onCreate is still true.
		registerReceiver();	
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Unregistered in onDestroy rather than onPause, so reloads still happen while the
		// fragment is paused but not destroyed.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mContactRegistredBroadcastReceiver);
		isReceiverRegistered = false;
		super.onDestroy();
	}
	
	/**
	 * Rebuilds the adapter from serverContactList and rewrites that list in place: group rows,
	 * then contacts of type register, then all others, each section keeping its incoming order.
	 * Each group row is a new Contact of type group that wraps its Group. The two counts passed to
	 * the adapter mark where the sections end: for example, 2 groups, 3 registered and 5 other
	 * contacts give rows 0-1 for groups, 2-4 for registered and 5-9 for the rest. Callers pass
	 * contactHolder, so it holds the group rows afterwards.
	 */
	public void updateListView(List<Contact> serverContactList){
		
		int groupContactsSize = 0;
		List<Contact> groupContacts = new ArrayList<Contact>();
		
		if(LeoForceApplication.getDataController().getGroupsDTO() != null){
			
			List<Group> groupsList = new ArrayList<Group>();	    	
	    	groupsList.addAll(LeoForceApplication.getDataController().getGroupsDTO().getGroupsList());
	    	
	    	if(groupsList != null && groupsList.size() > 0){
	    		
	    		for(int i =0; i < groupsList.size(); i++){
	    			
	    			Group group = groupsList.get(i);			
					Contact cont = new Contact(group.getGroupName(),group.getGroupName(), "group", group);	
					groupContacts.add(cont);
	    		}
	    		
	    		if(groupContacts != null && groupContacts.size() > 0)
		    		groupContactsSize = groupContacts.size();
	    	}
		}
		
		List<Contact> tempContactList = new ArrayList<Contact>();
		List<Contact> registredContactList = new ArrayList<Contact>();
		
		tempContactList.addAll(serverContactList);
		
		for(int i =0; i<tempContactList.size(); i++){
			// Every contact must have a non-null type, since equalsIgnoreCase is called on it.
			if(tempContactList.get(i).getContactType().equalsIgnoreCase("register")){
				registredContactList.add(tempContactList.get(i));
			}
		}
		int registredContectsSize = registredContactList.size();
		if(registredContactList.size() > 0){
			// Drops every element equal to a registered contact, which leaves the non-registered
			// ones in their original order.
			tempContactList.removeAll(registredContactList);
		}
		// Order: groups first, then registered contacts, then the rest
		serverContactList.clear();
		if(groupContactsSize > 0)
			serverContactList.addAll(groupContacts);
		serverContactList.addAll(registredContactList);
		serverContactList.addAll(tempContactList);


		// A new adapter replaces any earlier one, so the search watcher set up in onCreateView
		// always filters the current list.
		adapter = new ContactListAdapter(getActivity(), serverContactList, groupContactsSize, registredContectsSize);
		listview.setAdapter(adapter);
		
		// Shows the search box when scrolling stops with row 0 first and hides it when scrolling
		// stops with row 1 first; any other first row leaves it as it is. Because the field starts
		// at 1, this listener can only show the box after a scroll has reported position 0.
		listview.setOnScrollListener(new AbsListView.OnScrollListener() {

			int firstVisibleItemListView = 1;
			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {
					if (firstVisibleItemListView == 0 && i==SCROLL_STATE_IDLE) {
							 searchLayout.setVisibility(View.VISIBLE);
						 } else if(firstVisibleItemListView == 1 && i==SCROLL_STATE_IDLE){
							 searchLayout.setVisibility(View.GONE);
					 }
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				firstVisibleItemListView = firstVisibleItem;
			}
		});
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,  long id) {
				// Group rows open the group info screen with a back stack entry and notify the
				// activity with code 7; other rows look up the device contact id by mobile number
				// and open that contact in the system contacts viewer.
				if(serverContactList.get(position).getContactType().equalsIgnoreCase("group")){
					GroupInfoFragment groupInfoFragment = new GroupInfoFragment();
					Bundle bundle = new Bundle();
					bundle.putInt("groupID", serverContactList.get(position).getGroupInfo().getGroupId());
					groupInfoFragment.setArguments(bundle);
					
					 getFragmentManager().beginTransaction()
				        .replace(R.id.fragmentContainer, groupInfoFragment)
				        .addToBackStack(null).commit();
					 mCallback.onFragmentAttached(7);
				}else{
					String  contactID = Utils.getContactId(getActivity(), serverContactList.get(position).getContactMobileNumber());
					Intent intent = new Intent(Intent.ACTION_VIEW);
					Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, 
							String.valueOf(contactID));
					intent.setData(uri);
					startActivity(intent);
				}
			}
		});
		
	}

	/**
	 * Full lookup: shows a progress dialog the user can't cancel, reads all device contacts, posts
	 * them to the users endpoint, marks each one register or unregister from the reply, saves them
	 * to the database and the data controller, then fills the list on the UI thread.
	 */
	private class GetContactType extends AsyncTask<Void,Void,Void>{
		String response = "";
		HashMap<String, String> serverContactList = null;
		@Override
		protected void onPreExecute() {
			 dialog = new ProgressDialog(getActivity());
			 dialog.setIndeterminate(false);
			 dialog.setCancelable(false);
			 dialog.setMessage("Fetching contacts...");		 
			if(dialog != null && !dialog.isShowing())
			dialog.show();
			 super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			contacts.clear();
			// Reassigned from Utils.getContacts, so the clear above affects only the old list.
			contacts = Utils.getContacts(getActivity(), userName);
			
			String postData = Utils.buildGetContactTypeRequestData(contacts, userName); 
			 System.out.println("postData ***"+postData); 
			 
			 try{	
				 String URL = "http://" + Constants.API_SERVER + "/MessageApi/api/users?";	
				 response = ServiceDeligate.postDataMethod(URL, postData, accessToken,deviceID,userName);
				 System.out.println("serverContactList response "+response);	
				 serverContactList = ResponseParser.parseGetContactTypeResponse(response);
				 // Server keys are the last 10 digits of the mobile number
				 for(int i = 0; i < contacts.size(); i++){
					 String number = contacts.get(i).getContactMobileNumber();
					// For example, a 12-digit number is looked up by its last 10 digits, while a
					// number of 10 digits or fewer is looked up as it is. Contacts missing from
					// the reply keep the type that Utils.getContacts gave them.
					if(number.length()>10)
						number = number.substring(number.length()-10);
				      if(serverContactList.containsKey(number)){
				           // Any reply value other than true, ignoring case, means unregister.
				           if(serverContactList.get(number).equalsIgnoreCase("true")){
				        	   contacts.get(i).setContactType("register");
						   }else{
							   contacts.get(i).setContactType("unregister");
						    }
					   }
				  }
				 
				 dbContactManager.addContactsAll(contacts);
				 LeoForceApplication.getDataController().deleteAllContacts();
				 LeoForceApplication.getDataController().setContactsData(contacts);
				 
			 }catch(Exception e){
				 // Any failure here, including a parse error, skips the database and data
				 // controller updates, but onPostExecute still shows whatever contacts were read.
				 e.printStackTrace();
			 }
			 return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// Dismisses the dialog created in onPreExecute before the list is rebuilt.
			if(dialog != null && dialog.isShowing())
				dialog.dismiss(); 
			    contactHolder.clear();
			    contactHolder.addAll(contacts);
				  updateListView(contactHolder);
			super.onPostExecute(aVoid);
		}
	}
	
	
	/**
	 * Incremental sync behind the refresh button: it compares the database with the device
	 * contacts, sends only the newly added ones to the server for their type, saves them and
	 * removes contacts deleted from the device. It doesn't touch the list itself; it sends
	 * REGISTRATION_COMPLETE so the fragment's receiver reloads from the database. With no
	 * additions and no deletions, no broadcast is sent and the list stays as it is.
	 */
	private class GetContactTypeForAdded extends AsyncTask{
		
		private List<Contact> addedContacts;
		private String response = "";
		private List<Contact> serverContactList = new ArrayList<Contact>();
		
		@Override
		protected void onPreExecute() {
			 dialog = new ProgressDialog(getActivity());
			 dialog.setIndeterminate(false);
			 dialog.setCancelable(false);
			 dialog.setMessage("Fetching contacts...");		 
			if(dialog != null && !dialog.isShowing())
			dialog.show();
			 super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Object o) {		
			if(dialog != null && dialog.isShowing())
				dialog.dismiss();
			super.onPostExecute(o);
		}
		
		@Override
		protected Object doInBackground(Object[] params) {
			
			List<Contact> dbContacts = dbContactManager.getAllContactLists();
			List<Contact> contactList = Utils.getContacts(getActivity(), userName);
			
			// The added and deleted lists are both computed from the same two snapshots,
			// dbContacts and contactList.
			addedContacts = Utils.getAddedContacts(dbContacts, contactList);
			
			if(addedContacts != null && addedContacts.size() > 0){
				
				String postData = Utils.buildGetContactTypeRequestData(addedContacts, userName); 
				System.out.println("postData ***"+postData); 
				 
				 try{
					 
					 String URL = "http://" + Constants.API_SERVER + "/MessageApi/api/users?";	
					 response = ServiceDeligate.postDataMethod(URL, postData, accessToken,deviceID,userName);
					 System.out.println("serverContactList response "+response);	
					 
					 HashMap<String, String> serverContactList = ResponseParser.parseGetContactTypeResponse(response);
					 
					 for(int i = 0; i < addedContacts.size(); i++){
						 
						 String number = addedContacts.get(i).getContactMobileNumber();
						 
						 if(number.length()>10)
							 number = number.substring(number.length()-10);
						 
					      if(serverContactList.containsKey(number)){
					    	  
					           if(serverContactList.get(number).equalsIgnoreCase("true")){
					        	   
					        	   addedContacts.get(i).setContactType("register");
							   }else{								   
								   addedContacts.get(i).setContactType("unregister");								   
							    }
						   }
					  }
					 
					 dbContactManager.addContactsAll(addedContacts);
					 LeoForceApplication.getDataController().deleteAllContacts();
					 LeoForceApplication.getDataController().setContactsData(dbContacts);
					 
					 // Triggers the receiver set up in onCreate, which reloads the database and
					 // rebuilds the list.
					 Intent registrationComplete = new Intent("REGISTRATION_COMPLETE");
					 LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(registrationComplete);
					 
				 }catch(Exception e){
					 e.printStackTrace();
				 }
			}
			// Deletions are handled even when the server call failed, because this runs outside
			// the try block.
			List<Contact> deletedContacts = Utils.getDeletedContacts(dbContacts, contactList);
			
			if(deletedContacts.size() > 0){
				Utils.removeDeletedContactsFromDB(dbContactManager,dbContacts, deletedContacts);	
				Intent registrationComplete = new Intent("REGISTRATION_COMPLETE");
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(registrationComplete);
			}
			return null;
		}
		
		
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
       
        
    }
}
