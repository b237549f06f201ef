/*
 * Stores and queries BroadcastMessage rows through the broadcast message DAO of a DatabaseHelper
 * owned by the single instance that init creates; getInstance is null until init runs. Writes
 * return the affected row count, or 0 when the call throws. Queries filter on the messageID
 * column, the id column, or the sentStatus text, in one case together with contentType. They
 * return a list that is empty when nothing matches and null only after an exception, which is
 * printed and swallowed.
 */
package com.norrorel.db;

import android.content.Context;

import com.norrorel.model.BroadcastMessage;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.Serializable;
import java.util.List;

public class DatabaseBrodcatMessageManager implements Serializable {

	private static DatabaseBrodcatMessageManager instance = null;
	private DatabaseHelper helper;

	/**
	 * A second init does nothing, even when it is given another Context.
	 */
	public static void init(Context ctx) {
		if (null == instance) {
			instance = new DatabaseBrodcatMessageManager(ctx);

		}
	}

	public static DatabaseBrodcatMessageManager getInstance() {
		return instance;
	}

	private DatabaseBrodcatMessageManager(Context ctx) {
		helper = new DatabaseHelper(ctx);
	}

	private DatabaseHelper getHelper() {
		return helper;
	}

	/******** BROADCAST MESSAGE TABLE ******/
	// Add broadcast message
	public int addMessage(BroadcastMessage message)
	{
		int isAdded = 0;

		try
		{
			// create returns 1 when the row is inserted.
			isAdded = getHelper().getBroadcastMsgDao().create(message);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return isAdded;
	}


	// remove  broadcast messages by message id
	public int deleteBroadcastMessage(String messageId) {
		int isDeleted = 0;
		try {

			DeleteBuilder<BroadcastMessage, Integer> deleteBuilder = getHelper()
					.getBroadcastMsgDao().deleteBuilder();
			// Every row sharing this messageID is deleted at once; the return value is how many
			// went.
			deleteBuilder.where().eq("messageID", messageId);
			isDeleted = deleteBuilder.delete();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return isDeleted;
	}

	// Update broadcast message
	public int updateMessage(BroadcastMessage message)
	{
		int isUpdated = 0;
		try
		{
			// update matches on the id field of message and returns the rows changed, 0 if none
			// matched.
			isUpdated = getHelper().getBroadcastMsgDao().update(message);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return isUpdated;
	}
	// Get all broadcast messages
	public List<BroadcastMessage> getAllBroadcastMessageLists()
	{
		List<BroadcastMessage> messageList=null;
		try
		{
			// No filter is applied, so messages of every status and broadcast come back.
			messageList=getHelper().getBroadcastMsgDao().queryForAll();

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return messageList;
	}

	// Get  broadcast messages by broadcast id

	public  List<BroadcastMessage>  getBroadcastMessagesById(String broadCastId)
	{
		List<BroadcastMessage> broadCastMsgList = null;
		try
		{
			Dao<BroadcastMessage, Integer> broadcastMesDao = getHelper(). getBroadcastMsgDao();
			QueryBuilder<BroadcastMessage, Integer> broadcastMsgQb = broadcastMesDao.queryBuilder();
			// Matches the column named id against the broadcast id passed in.
			broadcastMsgQb.where().eq("id", broadCastId);
			PreparedQuery<BroadcastMessage> query = broadcastMsgQb.prepare();
			broadCastMsgList = broadcastMesDao.query(query);

		}
		catch(Exception e)
		{
			try {
				e.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}

		}

		return broadCastMsgList;

	}
	// Get  broadcast messages by message id

	public  List<BroadcastMessage>  getBroadcastMessagesByMessageId(String messageId)
	{
		List<BroadcastMessage> broadCastMsgList = null;
		try
		{
			Dao<BroadcastMessage, Integer> broadcastMesDao = getHelper(). getBroadcastMsgDao();
			QueryBuilder<BroadcastMessage, Integer> broadcastMsgQb = broadcastMesDao.queryBuilder();
			// Uses the same messageID column as deleteBroadcastMessage, so it returns exactly the
			// rows that call would remove.
			broadcastMsgQb.where().eq("messageID", messageId);
			PreparedQuery<BroadcastMessage> query = broadcastMsgQb.prepare();
			broadCastMsgList = broadcastMesDao.query(query);

		}
		catch(Exception e)
		{
			try {
				e.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}

		}

		return broadCastMsgList;

	}

	// Get  broadcast messages that are downloading or pending

	public  List<BroadcastMessage>  getBroadcastMessagesByStatus()
	{
		List<BroadcastMessage> broadCastMsgList = null;
		try
		{
			Dao<BroadcastMessage, Integer> broadcastMesDao = getHelper(). getBroadcastMsgDao();
			QueryBuilder<BroadcastMessage, Integer> broadcastMsgQb = broadcastMesDao.queryBuilder();
			// or() joins the two status tests into sentStatus = MSG_DOWNLOADING OR sentStatus =
			// MSG_PENDING; the stored text must equal these strings exactly.
			Where<BroadcastMessage, Integer> where = broadcastMsgQb.where();
			where.eq("sentStatus", "MSG_DOWNLOADING");
			where.or();
			where.eq("sentStatus", "MSG_PENDING");
			PreparedQuery<BroadcastMessage> query = broadcastMsgQb.prepare();
			broadCastMsgList = broadcastMesDao.query(query);

		}
		catch(Exception e)
		{
			try {
				e.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}

		}

		return broadCastMsgList;

	}

	// Get  failed broadcast text messages
	public  List<BroadcastMessage>  getBroadcastFailedTextMessages()
	{
		List<BroadcastMessage> broadCastMsgList = null;
		try
		{
			Dao<BroadcastMessage, Integer> broadcastMesDao = getHelper(). getBroadcastMsgDao();
			QueryBuilder<BroadcastMessage, Integer> broadcastMsgQb = broadcastMesDao.queryBuilder();
			// Both tests must hold, and contentType is compared with the string "0", so a failed
			// row with any other contentType is left out.
			Where<BroadcastMessage, Integer> where = broadcastMsgQb.where();
			where.eq("sentStatus", "MSG_FAILED");
			where.and();
			where.eq("contentType", "0");
			PreparedQuery<BroadcastMessage> query = broadcastMsgQb.prepare();
			broadCastMsgList = broadcastMesDao.query(query);

		}
		catch(Exception e)
		{
			try {
				e.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}

		}

		return broadCastMsgList;

	}

	// Get  failed broadcast messages
	public  List<BroadcastMessage>  getFailedBroadcastsMessages()
	{
		List<BroadcastMessage> broadCastMsgList = null;
		try
		{
			Dao<BroadcastMessage, Integer> broadcastMesDao = getHelper(). getBroadcastMsgDao();
			QueryBuilder<BroadcastMessage, Integer> broadcastMsgQb = broadcastMesDao.queryBuilder();
			// There is no contentType test, so every row returned by
			// getBroadcastFailedTextMessages is also returned here.
			broadcastMsgQb.where().eq("sentStatus", "MSG_FAILED");
			PreparedQuery<BroadcastMessage> query = broadcastMsgQb.prepare();
			broadCastMsgList = broadcastMesDao.query(query);

		}
		catch(Exception e)
		{
			try {
				e.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}

		}

		return broadCastMsgList;

	}
	// Lookup by broadcast id and user id is not implemented; always returns null
	public BroadcastMessage getBroadcastMsgByBIdAndUId(String bId, String uId)
	{
		return null;
	}

}
