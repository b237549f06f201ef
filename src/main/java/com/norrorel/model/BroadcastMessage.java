/*
 * Holds one message inside a broadcast as an ORMLite row, keyed by the generated _idAuto rather
 * than the id string. Broadcast keeps these in its in-memory broadcastList. Every value, including
 * the flag-like ones, is stored as a string. Only mediaData and sentStatus can be changed after
 * construction.
 */
package com.norrorel.model;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class BroadcastMessage implements Serializable {
	@DatabaseField
	String id;

	@DatabaseField
	String contentType;

	@DatabaseField
	String isBroadcastMessage;

	@DatabaseField
	String isReplyAll;

	@DatabaseField
	String mediaData;

	@DatabaseField
	String messageDateTime;

	@DatabaseField
	String messageFrom;
	
	@DatabaseField
	String fromDisplayName;

	@DatabaseField
	String messageID;

	@DatabaseField
	String messageText;

	@DatabaseField
	String messageTo;

	@DatabaseField
	String deleteStatus;

	@DatabaseField
	String expireStatus;

	@DatabaseField
	String sentStatus;

	public String getSentStatus() {
		return sentStatus;
	}

	public void setSentStatus(String sentStatus) {
		this.sentStatus = sentStatus;
	}

	/**
	 * ORMLite fills this in on insert, so it stays 0 on instances built in code until they are
	 * saved.
	 */
	@DatabaseField(generatedId = true)
	int _idAuto;

	/**
	 * No-arg constructor that ORMLite uses to build instances when reading rows.
	 */
	public BroadcastMessage() {

	}

	/**
	 * Arguments are positional, and messageTo comes before fromDisplayName, unlike the field
	 * order; deleteStatus, expireStatus and sentStatus are not set here and start null.
	 */
	public BroadcastMessage(String id, String contentType,
			String isBroadcastMessage, String isReplyAll, String mediaData,
			String messageDateTime, String messageFrom, String messageID,
			String messageTo, String fromDisplayName, String messageText) {
		System.out.println("mediaData ***" + mediaData);
		this.id = id;
		this.contentType = contentType;
		this.isBroadcastMessage = isBroadcastMessage;
		this.isReplyAll = isReplyAll;
		this.mediaData = mediaData;
		this.messageDateTime = messageDateTime;
		this.messageFrom = messageFrom;
		this.fromDisplayName = fromDisplayName;
		this.messageID = messageID;
		this.messageText = messageText;
		this.messageTo = messageTo;
	}

	public String getId() {
		return id;
	}

	public String getContentType() {
		return contentType;
	}

	public String getIsBroadcastMessage() {
		return isBroadcastMessage;
	}

	public String getIsReplyAll() {
		return isReplyAll;
	}

	public String getMediaData() {
		return mediaData;
	}

	public String getMessageDateTime() {
		return messageDateTime;
	}

	public String getMessageFrom() {
		return messageFrom;
	}

	public String getFromDisplayName() {
		return fromDisplayName;
	}

	public String getMessageID() {
		return messageID;
	}

	public String getMessageText() {
		return messageText;
	}

	public String getMessageTo() {
		return messageTo;
	}

	public String getDeleteStatus() {
		return deleteStatus;
	}

	public String getExpireStatus() {
		return expireStatus;
	}

	public void setMediaData(String mediaData) {
		this.mediaData = mediaData;
	}
}
