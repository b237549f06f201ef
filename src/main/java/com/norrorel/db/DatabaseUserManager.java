/*
 * Keeps one process-wide manager that owns a DatabaseHelper and runs User table operations through
 * its cached User DAO. init must run before getInstance returns anything but null, and later init
 * calls keep the first instance and its Context.
 */
package com.norrorel.db;

import android.content.Context;

import com.norrorel.model.User;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.Serializable;
import java.util.List;

public class DatabaseUserManager implements Serializable{
	
	private DatabaseHelper helper;
	private static DatabaseUserManager instance;

	public static void init(Context ctx){
		if (null == instance){
			instance = new DatabaseUserManager(ctx);
		}
	}

	public static DatabaseUserManager getInstance(){
		return instance;
	}

	private DatabaseUserManager(Context ctx){
		helper = new DatabaseHelper(ctx);
	}

	private DatabaseHelper getHelper(){
		return helper;
	}
	
	//User table related operations 
	
	public int addUser(User User){
		// Stays 0 when create throws; otherwise it holds the row count that create reports.
		int isAdded=0;
		try {
			isAdded = getHelper().getUserDao().create(User);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isAdded;
	}
	
	public int updateUser(User user) {
		int isUpdated=0;
		try {
		
			isUpdated = getHelper().getUserDao().update(user);
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		return isUpdated;
	}
	
	public List<User> getUserByName(String userName){
		List<User> user=null;
		
		try {
			Dao<User, Integer> userDAO  = getHelper().getUserDao();
			QueryBuilder<User, Integer> userQb = userDAO.queryBuilder();
			
			// Matches the userId column exactly against the given name.
			userQb.where().eq("userId", userName);
					
			PreparedQuery<User> query = userQb.prepare();
			user = userDAO.query(query);
			
		} catch (Exception e) {
			try {
				e.printStackTrace();
				} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		// Null when the query fails, otherwise a list that may be empty.
		return user;
		
	}

}
