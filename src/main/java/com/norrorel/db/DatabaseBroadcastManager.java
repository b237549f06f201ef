/*
 * Persists Broadcast rows through the broadcast DAO of a DatabaseHelper owned by the single
 * instance that init creates; getInstance returns null before init. Single writes return the
 * affected row count and 0 on error, the batch insert reports nothing, and queries return lists
 * that are null on error. getAllBroadcastLists reads every row and then filters it in memory
 * against the current UTC timestamp from Utils.
 */
package com.norrorel.db;

import android.content.Context;

import com.norrorel.model.Broadcast;
import com.norrorel.utils.Utils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class DatabaseBroadcastManager implements Serializable {

	private static DatabaseBroadcastManager instance = null;
	private DatabaseHelper helper;

	public static void init(Context ctx) {
		if (null == instance) {
			instance = new DatabaseBroadcastManager(ctx);

		}
	}

	public static DatabaseBroadcastManager getInstance() {
		return instance;
	}

	private DatabaseBroadcastManager(Context ctx) {
		helper = new DatabaseHelper(ctx);
	}

	private DatabaseHelper getHelper() {
		return helper;
	}

	/******** BROADCASTS TABLE ******/
	// Add broadcast
	public int addBroadcast(Broadcast message)
	{
		int isAdded = 0;

		try
		{
			isAdded = getHelper().getBroadcastDao().create(message);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return isAdded;
	}

	// Get broadcast by broadcast id

	public  List<Broadcast>  getBroadcastById(String broadcastId)
	{
		List<Broadcast> broadCastList = null;
		try
		{
			Dao<Broadcast, Integer> broadcastDao = getHelper(). getBroadcastDao();
			QueryBuilder<Broadcast, Integer> broadcastQb = broadcastDao.queryBuilder();
			// The id column is compared with a String; the list holds zero or more rows and is
			// null only on error.
			broadcastQb.where().eq("id", broadcastId);
			PreparedQuery<Broadcast> query = broadcastQb.prepare();
			broadCastList = broadcastDao.query(query);

		}
		catch(Exception e)
		{
			try {
				e.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}

		}

		return broadCastList;

	}

	// Add broadcast in batch
	public void  addBroadcastAll( final List<Broadcast> messageList)
	{
		try
		{
			// callBatchTasks runs all the creates inside one call with auto-commit off; if any
			// create throws, the loop stops, the exception is only printed here, and the caller
			// gets no result.
			getHelper().getBroadcastDao().callBatchTasks(new Callable<Object>() {
				public Broadcast call() throws Exception {

					for (Broadcast broadcast : messageList) 
					{
						getHelper().getBroadcastDao().create(broadcast);
					}

					return null;
				}
			});

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	// remove  broadcast by broadcast id
	public int deleteBroadcast(String broadcastId) {
		int isDeleted = 0;
		try {

			DeleteBuilder<Broadcast, Integer> deleteBuilder = getHelper()
					.getBroadcastDao().deleteBuilder();
			deleteBuilder.where().eq("id", broadcastId);
			// Returns how many rows had that id, 0 for none or on error.
			isDeleted = deleteBuilder.delete();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return isDeleted;
	}

	// Update broadcast 
	public int updateBroadcast(Broadcast message)
	{
		int isUpdated = 0;
		try
		{
			isUpdated = getHelper().getBroadcastDao().update(message);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return isUpdated;
	}

	// Get all broadcasts, leaving out those whose expiry is not after the current UTC time
	public List<Broadcast> getAllBroadcastLists()
	{
		List<Broadcast> messageList=null;
		try
		{
			messageList=getHelper().getBroadcastDao().queryForAll();
			// The loop walks a copy so that removing from messageList does not shift the indexes
			// being read; removal is by object, and the copy holds the same objects.
			List<Broadcast> messageListTemp = new ArrayList<Broadcast>();
			messageListTemp.addAll(messageList);
			String date1 = Utils.utcTimeStamp();
			for (int broadcast = 0; broadcast < messageListTemp.size(); broadcast++) 
			{
				String date2=messageListTemp.get(broadcast).getExpiry();
				int isExpierd=Utils.compareTo(date1, date2);
				System.out.println("isExpierd *****"+isExpierd+"title "+messageListTemp.get(broadcast).getTitle());
				// A result of 0 or above from Utils.compareTo(now, expiry) removes the row; only a
				// negative result keeps it.
				if(isExpierd==0 || isExpierd>0)
				{
					messageList.remove(messageListTemp.get(broadcast));
				}
			}

		}
		catch(Exception e)
		{
			// If queryForAll fails, null is returned; a failure inside the loop returns the list
			// filtered only up to that row.
			e.printStackTrace();
		}

		return messageList;
	}




	
}
