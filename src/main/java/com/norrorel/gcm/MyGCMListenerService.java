/*
 * Handles incoming GCM messages by their messageType: UserCreated marks a matching contact as
 * registered and starts a public key fetch, Broadcast stores the message and forwards it to local
 * my-event receivers, and BroadcastLike inserts or updates a like record. Whatever the type,
 * observers are then told UPDATE_CHAT_INFO and the base class handler runs. The contact and like
 * managers are fetched again on every message.
 */
package com.norrorel.gcm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.norrorel.LeoForceApplication;
import com.norrorel.db.DatabaseBroadcastLikeManager;
import com.norrorel.db.DatabaseContactManager;
import com.norrorel.model.Contact;
import com.norrorel.model.LikeModel;
import com.norrorel.services.GetPublicKeyService;
import com.norrorel.utils.Utils;
import com.google.android.gms.gcm.GcmListenerService;

import java.util.List;

public class MyGCMListenerService extends GcmListenerService {
	private static final String TAG = "MyGcmListenerService";
	private DatabaseContactManager databaseContactManager;
	private DatabaseBroadcastLikeManager databaseLikesManager;
	
	@Override
	public void onMessageReceived(String from, Bundle data) {
		databaseContactManager = Utils.getContactManager(this);
		databaseLikesManager = Utils.getLikeManager(this);
		System.out.println("received called *******" + databaseContactManager);
		System.out.println("databaseContactManager" + databaseContactManager);
		String messageType = data.getString("messageType");
		System.out.println("messageType ***** " + messageType);
		if (messageType.equalsIgnoreCase("UserCreated")) {
			List<Contact> contactList = databaseContactManager
					.getAllContactLists();
			String userID = data.getString("userId");
			int position = hasContact(userID, contactList);
			System.out.println("position " + position);
			// On a match the contact is reloaded by its number, the first row returned is set to
			// register and saved, and REGISTRATION_COMPLETE is sent to local receivers.
			if (position != -1) {
				String mobileNum = contactList.get(position)
						.getContactMobileNumber();
				List<Contact> dbContactList = databaseContactManager
						.getContactByNumber(mobileNum);
				Contact contact = dbContactList.get(0);
				System.out.println("contact "
						+ contact.getContactMobileNumber());

				contact.setContactType("register");
				int isUpdated = databaseContactManager.updateContact(contact);
				System.out.println("isUdated *** " + isUpdated);
				Intent registrationComplete = new Intent("REGISTRATION_COMPLETE");
				LocalBroadcastManager.getInstance(this).sendBroadcast(
						registrationComplete);

			}

			System.out.println("userID **** " + userID);
			// Runs whether or not a contact matched, passing the userId as the userName extra.
			Intent getPublicKey = new Intent(this, GetPublicKeyService.class);
			getPublicKey.putExtra("userName", userID);
			startService(getPublicKey);
		} else if (messageType.equalsIgnoreCase("Broadcast")) {

			String message = data.getString("message");
			System.out.println("message *****" + message);
			// Index 0 holds the message and index 1 the broadcast id. Both are forwarded to the
			// "my-event" receivers, unless the chat is open (null, as on the XMPP path).
			String[] dattArray = LeoForceApplication.getAppContxt()
					.storeBroadcastsToDb("", message, "remote");

			String msg = dattArray[0];
			String broadCastID = dattArray[1];

			Intent intent = new Intent("my-event");
			// add data
			intent.putExtra("message", msg);
			intent.putExtra("broadcastId", broadCastID);
			if (msg != null) LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

			Log.d(TAG, "broadcast: " + message);
		} else if (messageType.equalsIgnoreCase("BroadcastLike")) {
			String userID = data.getString("userId");
			String broadCastId = data.getString("broadcastId");
			// likeType must arrive as a decimal integer string, since Integer.parseInt throws
			// otherwise.
			int likeType = Integer.parseInt(data.getString("likeType"));

			Log.d(TAG, "userID: " + userID + "broadCastId: " + broadCastId
					+ "likeType: " + likeType);

			// Refetched only if the lookup at the top of the method returned null.
			if (databaseLikesManager == null) {
				databaseLikesManager = Utils.getLikeManager(this);
			}
			// isLikeExist returns null when this user has no like on this broadcast, so a new
			// LikeModel is added; otherwise the stored row is looked up again, its likeType is
			// overwritten and it is updated.
			if (databaseLikesManager.isLikeExist(broadCastId, userID) == null) {
				LikeModel likeModel = new LikeModel(broadCastId, userID,
						likeType);
				int isAdded = databaseLikesManager.addLike(likeModel);
				System.out.println("like is inserted )))" + isAdded);

			} else {

				LikeModel likemodel = databaseLikesManager.isLikeExist(
						broadCastId, userID);
				likemodel.setLikeType(likeType);
				int isUpdated = databaseLikesManager
						.updateLikeStatus(likemodel);
				System.out.println("like is updated )))" + isUpdated);
				System.out
						.println("model56 is liketype )))"
								+ likemodel.getLikeType());
			}
		}

		// Sent after every message type, including unrecognized ones.
		LeoForceApplication.getAppContxt()
				.notifyObservers("UPDATE_CHAT_INFO");
		super.onMessageReceived(from, data);
	}

	/**
	 * Linear scan using a substring match: a stored number 012345 contains userId 2345, so that
	 * contact's index is returned. The first match wins, and -1 means no contact contains the id.
	 */
	public int hasContact(String userID, List<Contact> contactList) {
		int position = -1;
		for (int i = 0; i < contactList.size(); i++) {
			if (contactList.get(i).getContactMobileNumber().contains(userID)) {
				position = i;
				return position;
			}

		}
		return position;
	}

}
