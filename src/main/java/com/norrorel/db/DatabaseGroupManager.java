/*
 * Manages Group rows through the groups DAO of a DatabaseHelper owned by the single instance that
 * init creates from a Context; getInstance is null until then. Groups are looked up and deleted by
 * the groupId column. Single writes return the row count and 0 on failure, the batch insert
 * returns nothing, and reads return a list that is null only after an exception.
 */
package com.norrorel.db;

import android.content.Context;

import com.norrorel.model.Group;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.Callable;

public class DatabaseGroupManager implements Serializable{

	private static DatabaseGroupManager instance = null;
	private DatabaseHelper helper;

	/**
	 * A second init does nothing, even when it is given another Context.
	 */
	public static void init(Context ctx) {
		if (null == instance) {
			instance = new DatabaseGroupManager(ctx);

		}
	}

	public static DatabaseGroupManager getInstance() {
		return instance;
	}

	private DatabaseGroupManager(Context ctx) {
		helper = new DatabaseHelper(ctx);
	}

	private DatabaseHelper getHelper() {
		return helper;
	}


	// Add Groups
	public int addGroup( Group group)
	{
		int isAdded = 0;

		try
		{

			isAdded = getHelper().getGroupsDao().create(group);

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return isAdded;
	}

	// Get group by group id
	public  List<Group> getGroupById(int groupID)
	{
		List<Group> groupList = null;
		try
		{
			Dao<Group, Integer> groupDao = getHelper(). getGroupsDao();
			QueryBuilder<Group, Integer> groupQb = groupDao.queryBuilder();
			// Returns a list that is empty when no row has this groupId.
			Where<Group, Integer> where = groupQb.where();
			where.eq("groupId", groupID);
			PreparedQuery<Group> query = groupQb.prepare();
			groupList = groupDao.query(query);

		}
		catch(Exception e)
		{

			try {
				e.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return groupList;
	}

	// Add Groups in batch 
	public void  addGroupsAll( final List<Group> groupList)
	{
		try
		{
			// The loop runs as one batch with auto-commit off; if a create throws, the groups
			// after it are not written and the caller is not told.
			getHelper().getGroupsDao().callBatchTasks(new Callable<Object>() {
				public Group call() throws Exception {

					for (Group group : groupList)
					{
						getHelper().getGroupsDao().create(group);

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

	// remove group by group id
	public int deleteGroup(int groupId)
	{
		int isDeleted = 0;
		try {

			DeleteBuilder<Group, Integer> deleteBuilder = getHelper()
					.getGroupsDao().deleteBuilder();
			deleteBuilder.where().eq("groupId", groupId);
			// Removes every row with this groupId and returns the count, 0 for none or on error.
			isDeleted = deleteBuilder.delete();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return isDeleted;
	}

	// Update group table 
	public int updateGroup(Group group)
	{
		int isUpdated = 0;
		try
		{
			// update writes to the row whose id field matches group and returns the rows changed.
			isUpdated = getHelper().getGroupsDao().update(group);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return isUpdated;
	}

	// Get group list
	public List<Group> getAllGroupLists()
	{
		List<Group> groupList=null;

		try
		{
			groupList=getHelper().getGroupsDao().queryForAll();

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return groupList;
	}



}
