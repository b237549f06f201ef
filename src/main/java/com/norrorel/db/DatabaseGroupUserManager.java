/*
 * Stores GroupUser rows that tie users to groups, through the group user DAO of a DatabaseHelper
 * owned by the single instance that init creates; getInstance returns null until init runs. Rows
 * are read and deleted together by the groupID column, so all members of one group are fetched or
 * removed in one call. getAllGroupLists reads the groups table rather than group users. Exceptions
 * are printed and turn into 0 or null.
 */
package com.norrorel.db;

import android.content.Context;

import com.norrorel.model.Group;
import com.norrorel.model.GroupUser;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.Callable;

public class DatabaseGroupUserManager implements Serializable{
	
	

	private static DatabaseGroupUserManager instance = null;
	private DatabaseHelper helper;

	public static void init(Context ctx) {
		if (null == instance) {
			instance = new DatabaseGroupUserManager(ctx);

		}
	}

	public static DatabaseGroupUserManager getInstance() {
		return instance;
	}

	private DatabaseGroupUserManager(Context ctx) {
		helper = new DatabaseHelper(ctx);
	}

	private DatabaseHelper getHelper() {
		return helper;
	}


	// Add GroupUser
	public int addGroupUser( GroupUser groupUser)
	{
		int isAdded = 0;

		try
		{

			isAdded = getHelper().getGroupsUserDao().create(groupUser);

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return isAdded;
	}

	// Get group users by group id
	public  List<GroupUser> getGroupsUsersById(int groupId)
	{
		List<GroupUser> groupUserList = null;
		// Logs the requested id before the query runs.
		System.out.println("groupId **"+groupId);
		try
		{
			Dao<GroupUser, Integer> groupUserDao = getHelper(). getGroupsUserDao();
			QueryBuilder<GroupUser, Integer> groupUserQb = groupUserDao.queryBuilder();
			Where<GroupUser, Integer> where = groupUserQb.where();
			where.eq("groupID", groupId);
			PreparedQuery<GroupUser> query = groupUserQb.prepare();
			groupUserList = groupUserDao.query(query);

		}
		catch(Exception e)
		{
			try {

				e.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return groupUserList;
	}

	// Add group users in batch 
	public void  addGroupUsersAll( final List<GroupUser> groupUserList)
	{
		try
		{
			// The creates run in one batch with auto-commit off; each create's count, 1 per
			// inserted row, is printed rather than returned.
			getHelper().getGroupsUserDao().callBatchTasks(new Callable<Object>() {
				public GroupUser call() throws Exception {

					for (GroupUser groupUser : groupUserList) 
					{
						int isAdded=getHelper().getGroupsUserDao().create(groupUser);
						System.out.println(" isAdded **"+isAdded);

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

	// remove group users by group id
	public int deleteGroupUsers(int groupId)
	{
		int isDeleted = 0;
		try {

			DeleteBuilder<GroupUser, Integer> deleteBuilder = getHelper()
					.getGroupsUserDao().deleteBuilder();
			// Deletes all members of the group at once and returns how many rows went, 0 for none
			// or on error.
			deleteBuilder.where().eq("groupID", groupId);
			isDeleted = deleteBuilder.delete();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return isDeleted;
	}

	/**
	 * Reads every row of the groups table through the groups DAO, the same data as
	 * DatabaseGroupManager.getAllGroupLists; returns null if the query throws.
	 */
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
