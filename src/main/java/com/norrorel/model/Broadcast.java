/*
 * Holds one broadcast thread and its messages. The annotated string fields are stored as an
 * ORMLite row keyed by id, while the message list has no annotation and lives only in memory.
 * BroadcastDTO looks instances up by id, merges incoming messages into broadcastList and refreshes
 * the two update times through the setters. Instances sort by lastUpdated, oldest first.
 */
package com.norrorel.model;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Broadcast implements Serializable, Comparable<Broadcast> {
	@DatabaseField
	String receivers;

	@DatabaseField
	String senderDisplayName;

	@DatabaseField
	String senderUserId;

	@DatabaseField(id = true)
	String id;

	@DatabaseField
	String title;

	@DatabaseField
	String expiry;

	@DatabaseField
	String color;

	@DatabaseField
	String lastUpdated;

	@DatabaseField
	String lastMessageUpdated;

	@DatabaseField
	String groupId;

	@DatabaseField
	String groupName;
	
	@DatabaseField
	String readStatus;

	/**
	 * ORMLite leaves this out of the row because it has no annotation, so a loaded row starts with
	 * the empty list from the no-arg constructor.
	 */
	ArrayList<BroadcastMessage> broadcastList;

	public Broadcast() {
		broadcastList = new ArrayList<BroadcastMessage>();
	}

	public Broadcast(String id, ArrayList<BroadcastMessage> msgList,
			String expiry, String color, String receivers,
			String senderDisplayName, String senderUserId, String title,
			String groupId, String groupName, String lastUpdated,
			String lastMessageUpdate) {
		broadcastList = new ArrayList<BroadcastMessage>();
		this.id = id;
		this.color = color;
		// The caller's list is kept as is, not copied, so later changes to it show here; the list
		// made at the start of the constructor is dropped.
		this.broadcastList = msgList;
		this.expiry = expiry;
		this.receivers = receivers;
		this.senderDisplayName = senderDisplayName;
		this.senderUserId = senderUserId;
		this.title = title;
		this.groupId = groupId;
		this.groupName = groupName;
		this.lastUpdated = lastUpdated;
		this.lastMessageUpdated = lastMessageUpdate;
	}

	public String getId() {
		return id;
	}

	public ArrayList<BroadcastMessage> getBroadcastList() {
		return broadcastList;
	}

	public void setBroadcastList(ArrayList<BroadcastMessage> broadcastList) {
		// Copies into the held list instead of swapping it, so any reference already handed out by
		// getBroadcastList sees the new messages.
		this.broadcastList.clear();
		this.broadcastList.addAll(broadcastList);
	}

	public String getExpiry() {
		return expiry;
	}

	public String getColor() {
		return color;
	}

	public String getReceivers() {
		return receivers;
	}

	public String getSenderDisplayName() {
		return senderDisplayName;
	}

	public String getSenderUserId() {
		return senderUserId;
	}

	public String getTitle() {
		return title;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getLastUpdated() {
		return lastUpdated;
	}

	public String getLastMessageUpdated() {
		return lastMessageUpdated;
	}

	public String getReadStatus() {
		return readStatus;
	}

	public void setLastUpdated(String lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public void setLastMessageUpdated(String lastMessageUpdated) {
		this.lastMessageUpdated = lastMessageUpdated;
	}

	public void setReadStatus(String readStatus) {
		this.readStatus = readStatus;
	}

	@Override
	public int compareTo(Broadcast o) {
		// The pattern has no zone, so the text is read in the default time zone, and parse ignores
		// anything after the seconds.
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		Date d1 = null;
		Date d2 = null;

		try {
			d1 = sdf1.parse(getLastUpdated());
			d2 = sdf1.parse(o.getLastUpdated());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Negative when this broadcast was updated earlier, so sorting puts the oldest first.
		return d1.compareTo(d2); // ASC order
	}
}
