/*
 * Stores and looks up LikeModel rows through the likes DAO of a DatabaseHelper that the single
 * instance creates when init runs. Callers must call init with a Context before getInstance, which
 * returns null until then. Each method runs one ORMLite operation, prints any exception and turns
 * it into a neutral result: 0 for writes and null for lookups. isLikeExist and getByLikeId return
 * the first row whose columns match, and updateLikeStatus writes a changed row back by its id.
 */
package com.norrorel.db;

import android.content.Context;

import com.norrorel.model.LikeModel;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.Serializable;
import java.util.List;

public class DatabaseBroadcastLikeManager implements Serializable{

	private static DatabaseBroadcastLikeManager instance = null;
	private DatabaseHelper helper;

	/**
	 * Only the first call creates the instance; a later call with another Context keeps the first
	 * helper.
	 */
	public static void init(Context ctx) {
		if (null == instance) {
			// Printed only when the instance is first created.
			System.out.println("init#########");
			instance = new DatabaseBroadcastLikeManager(ctx);

		}
	}

	public static DatabaseBroadcastLikeManager getInstance() {
		return instance;
	}

	private DatabaseBroadcastLikeManager(Context ctx) {
		helper = new DatabaseHelper(ctx);
	}

	private DatabaseHelper getHelper() {
		return helper;
	}

	/******** BROADCASTLIKES TABLE METHOD ******/

	// add  BroadcastLikes
	public int addLike(LikeModel like)
	{
		int isAdded = 0;

		try
		{

			// create returns the number of rows inserted, so 1 means stored; the 0 stays when
			// create throws.
			isAdded = getHelper().getLikesDao().create(like);

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return isAdded;
	}

	// get like is exist or not by broadcastId and userID by  BroadcastLikes
	public LikeModel  isLikeExist(String  brocastId,String userId)
	{
		try
		{
			Dao<LikeModel, Integer> broadcastLikeDao = getHelper(). getLikesDao();
			QueryBuilder<LikeModel, Integer> broadcastLikeQb = broadcastLikeDao.queryBuilder();
			// and() with no arguments joins the clause before it and the clause after it, giving
			// broadCastId = ? AND userId = ?.
			Where<LikeModel, Integer> where = broadcastLikeQb.where();
			where.eq("broadCastId", brocastId);
			where.and();
			where.eq("userId", userId);
			PreparedQuery<LikeModel> query = broadcastLikeQb.prepare();
			List<LikeModel> broadCastLikeList = broadcastLikeDao.query(query);

			// Only the first row is returned even if several match; no match and an error both
			// give null, so callers cannot tell them apart.
			if(broadCastLikeList!=null && broadCastLikeList.size()>0)
			{
				return broadCastLikeList.get(0);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	// get  BroadcastLikes list by broadcastId  
	public  List<LikeModel> getLikeListById(String bid)
	{
		try
		{
			Dao<LikeModel, Integer> broadcastLikeDao = getHelper(). getLikesDao();
			QueryBuilder<LikeModel, Integer> broadcastLikeQb = broadcastLikeDao.queryBuilder();
			Where<LikeModel, Integer> where = broadcastLikeQb.where();
			where.eq("broadCastId", bid);
			PreparedQuery<LikeModel> query = broadcastLikeQb.prepare();
			List<LikeModel> broadCastLikeList = broadcastLikeDao.query(query);
			// An empty result gives null rather than an empty list, so callers must check for null
			// before iterating.
			if(broadCastLikeList!=null && broadCastLikeList.size()>0)
			{
				return broadCastLikeList;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	// get first BroadcastLike by broadcastId, userId and likeType
	public  LikeModel getByLikeId(String bId,String uId,int likeType)
	{
		try
		{
			Dao<LikeModel, Integer> broadcastLikeDao = getHelper(). getLikesDao();
			QueryBuilder<LikeModel, Integer> broadcastLikeQb = broadcastLikeDao.queryBuilder();
			// The three equality tests are chained by and(), so a row for the same broadcast and
			// user but with another likeType is not returned.
			Where<LikeModel, Integer> where = broadcastLikeQb.where();
			where.eq("broadCastId", bId);
			where.and();
			where.eq("userId", uId);
			where.and();
			where.eq("likeType", likeType);
			PreparedQuery<LikeModel> query = broadcastLikeQb.prepare();
			List<LikeModel> broadCastLikeList = broadcastLikeDao.query(query);
			if(broadCastLikeList!=null && broadCastLikeList.size()>0)
			{
				return broadCastLikeList.get(0);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	// update  BroadcastLikes status by like data 
	public int updateLikeStatus(LikeModel likeModel)
	{
		int isUpdated = 0;
		try
		{
			// update writes every field of likeModel to the row with the same id and returns the
			// rows changed, 0 if no row has that id or on error.
			isUpdated = getHelper().getLikesDao().update(likeModel);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return isUpdated;
	}
}
