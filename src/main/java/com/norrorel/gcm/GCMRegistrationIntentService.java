/*
 * Runs on the IntentService worker thread to fetch a GCM registration token, report it to the
 * server with the stored user name, and subscribe the token to the global topic. The
 * REGISTRATION_COMPLETE preference records the outcome: yes after a successful server reply, and
 * false when the token fetch, the server call or the subscription throws out to onHandleIntent.
 */
package com.norrorel.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.norrorel.R;
import com.norrorel.utils.ServiceDeligate;
import com.norrorel.utils.Utils;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import org.json.JSONObject;
import org.json.XML;

public class GCMRegistrationIntentService extends IntentService {
	private static final String TAG = "RegIntentService";
	private static final String[] TOPICS = { "global" };
	public GCMRegistrationIntentService() {
		super(TAG);
	}

	@Override
	public void onCreate() {
		System.out.println("GCMRegistrationIntentService onCreate");
		super.onCreate();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		System.out.println("GCMRegistrationIntentService onHandleIntent");
		try {
			InstanceID instanceID = InstanceID.getInstance(this);
			String token = instanceID.getToken(getString(R.string.gcmSenderId),
					GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
			Log.i(TAG, "GCM Registration Token received");
			
			//sending gcm registration id to server
			sendRegistrationToServer(token);
			
			// subscribe to gcm topics
			subscribeTopics(token);

		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "Failed to complete token refresh", e);
			// A failed or unparsable server reply is caught inside sendRegistrationToServer and
			// does not reach here, so it does not set false.
			Utils.saveStringPref(GCMRegistrationIntentService.this,"REGISTRATION_COMPLETE",
					"false");
		}		
	}
	private void sendRegistrationToServer(String token) {
		
		String userName=Utils.getStringPref(this, "userName");		
		//get server response
		String response = ServiceDeligate.updateGCMId(userName,token);
		
		try {
			// The reply is XML; XML.toJSONObject turns it into JSON so that StatusCode and Status
			// can be read as top-level keys.
			JSONObject gcmIdUpdateResponseJsonObj = XML.toJSONObject(response);
			
			if(gcmIdUpdateResponseJsonObj.has("StatusCode") 
					&& gcmIdUpdateResponseJsonObj.has("Status")) {
			
				// Both checks are case-insensitive; any other status leaves the preference
				// unchanged.
				if (gcmIdUpdateResponseJsonObj.getString("StatusCode").equalsIgnoreCase("OK")
						&& gcmIdUpdateResponseJsonObj.getString("Status").equalsIgnoreCase("Success")){
					
					Utils.saveStringPref(GCMRegistrationIntentService.this,"REGISTRATION_COMPLETE",
							"yes");
					System.out.println("gcm pref updated ** ");
			}
			
			}			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	private void subscribeTopics(String token) throws IOException {
		GcmPubSub pubSub = GcmPubSub.getInstance(this);
		for (String topic : TOPICS) {
			// Each topic name is prefixed with /topics/, giving /topics/global for the one entry.
			pubSub.subscribe(token, "/topics/" + topic, null);
		}
	}


}
