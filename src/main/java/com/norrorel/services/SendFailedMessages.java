/*
 * Retries broadcast text messages whose stored status marks them as failed. It loads them from the
 * message database, looks up the broadcast each belongs to, and resends each one on its own
 * through the application's sendBackgroundBroadcasts.
 */
package com.norrorel.services;

import android.app.IntentService;
import android.content.Intent;

import com.norrorel.LeoForceApplication;
import com.norrorel.db.DatabaseBroadcastManager;
import com.norrorel.db.DatabaseBrodcatMessageManager;
import com.norrorel.model.Broadcast;
import com.norrorel.model.BroadcastMessage;
import com.norrorel.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SendFailedMessages extends IntentService
{

	public SendFailedMessages() 
	{
		super("SendFailedMessages");
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		DatabaseBrodcatMessageManager database = Utils.getBroadcastMessageManager(SendFailedMessages.this);
		DatabaseBroadcastManager databaseBroadcastManager = Utils.getBroadcastManager(SendFailedMessages.this);
		List<BroadcastMessage> msgList = database.getBroadcastFailedTextMessages();
		System.out.println("msgList size ***"+msgList.size());
		if(msgList!= null && msgList.size() > 0)
		{
			for (int i = 0; i < msgList.size(); i++)
			{
				// A fresh one-element list per message, so each is sent separately with its own
				// broadcast.
				List<BroadcastMessage> listMsg = new ArrayList<BroadcastMessage>();
				listMsg.add(msgList.get(i));
				// The message's getId is used as the broadcast id, and the first match is taken;
				// an empty result throws and stops the remaining messages.
				List<Broadcast> broadcast = databaseBroadcastManager.getBroadcastById(msgList.get(i).getId());
				LeoForceApplication.getAppContxt().sendBackgroundBroadcasts(msgList.get(i).getMessageText(), listMsg, broadcast.get(0), SendFailedMessages.this, 0, "");
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		
		return super.onStartCommand(intent, flags, startId);
	}
	
}
