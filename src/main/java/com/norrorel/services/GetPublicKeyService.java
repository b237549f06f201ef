/*
 * Fetches contacts' public keys from the message API and saves each one on the matching local
 * contact. onHandleIntent splits the "userName" extra on commas and requests each name in turn.
 * getPublicKeyFromServer issues a GET through ServiceDeligate and passes the body to
 * parsePublicKeyResponse, which decodes the key with Encryption. storeKey then writes the key's
 * encoded bytes onto the first matching contact.
 */
package com.norrorel.services;

import com.norrorel.utils.Constants;
import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.norrorel.db.DatabaseContactManager;
import com.norrorel.model.Contact;
import com.norrorel.utils.Encryption;
import com.norrorel.utils.ServiceDeligate;

import java.security.PublicKey;

import org.json.JSONObject;

public class GetPublicKeyService extends IntentService 
{

	public GetPublicKeyService() 
	{
		super("GetPublicKeyService");
	}

	@Override
	protected void onHandleIntent(@Nullable Intent intent) 
	{
		System.out.println("onHandleIntent ** ");
		String userName = intent.getExtras().getString("userName");
		// "a,b" makes two requests; parts are not trimmed, so "a, b" requests " b".
		if(userName.contains(","))
		{
			String arrayUserName[] = userName.split(",");
			for (int i = 0; i < arrayUserName.length; i++) 
			{
				getPublicKeyFromServer(arrayUserName[i]);
			}
		}
		else
		{
			getPublicKeyFromServer(userName);
		}
		
		
	}
	@Override
	public int onStartCommand(@Nullable Intent intent, int flags, int startId)
	{
		System.out.println("onStartCommand ** ");
		return super.onStartCommand(intent, flags, startId);
		
	}
	public void getPublicKeyFromServer(String userName)
	{
		// Uri.encode escapes the name, so a space or & cannot break the query string.
		String url = "http://" + Constants.SERVER + "/MessageApi/api/UserPublicKey?name=" + Uri.encode(userName);
		String response = ServiceDeligate.getRequest(url);
		System.out.println("public key response ** " + response);
		parsePublicKeyResponse(response);
		
	}
	public void parsePublicKeyResponse(String response)
	{
		 try 
		 {
			JSONObject jo = new JSONObject(response);
			// StatusCode is compared as text ignoring case; any other value is logged and nothing
			// is stored.
			if(jo.getString("StatusCode").equalsIgnoreCase("true"))
			{
				PublicKey publicKey = null;
				// The key is stored under the name returned by the server, not the name that was
				// requested.
				String userName = jo.getString("userName"); 
				// The field is decoded once from Base64, and the bytes are read as UTF-8 text;
				// that text, not the raw bytes, is what readPublicKey receives.
				byte[] data = Base64.decode(jo.getString("publickey"), Base64.DEFAULT);
				String base64publickey = new String(data, "UTF-8");
				System.out.println("base64publickey *** "  + base64publickey);
				publicKey = Encryption.getInstance().readPublicKey(base64publickey, GetPublicKeyService.this);
				System.out.println("publicKey *** " + publicKey);
				storeKey(publicKey, userName);
				
			}
			else
			{
				System.out.println("publicKey not there*** ");
			}
				
		 } 
		 catch (Exception e) 
		 {
			e.printStackTrace();
		 }
		
	}
	public void storeKey(PublicKey pKey,String userName)
	{
		// Only the first contact matching the name is updated; an empty result throws, and the
		// caller's catch prints it.
		Contact contact = DatabaseContactManager.getInstance().getContactByNumber(userName).get(0);
		contact.setPublicKey(pKey.getEncoded());
		int isUpdated = DatabaseContactManager.getInstance().updateContact(contact);
		System.out.println("isUpdated *** " + isUpdated);
	}
	
}
