/*
 * Hands out the app's database managers through one lazily created holder. Each getter asks its
 * manager's getInstance and caches the result; a null result is not cached, so the next call asks
 * again.
 */
package com.norrorel.db;

public class UtilsDatabase {
	private static UtilsDatabase utils;
	private DatabaseBroadcastManager broadcastDb;
	private DatabaseUserManager userDB;
	private DatabaseBroadcastLikeManager broadcastLikeDB;
	private DatabaseContactManager broadcastContactDB;
	private DatabaseBrodcatMessageManager broadcastMessageDB;
	private DatabaseGroupManager groupDB;
	private DatabaseGroupUserManager groupUserDB;
	
	
	/**
	 * Built on the first call and kept for the life of the process through the static field.
	 */
	public static UtilsDatabase getInstance()
	{
		if(utils==null){
			utils=new UtilsDatabase();
		}
		return utils;
	}
	
	public DatabaseBroadcastManager getBroadcastDb() {
		if(broadcastDb==null){
			broadcastDb=DatabaseBroadcastManager.getInstance();		
		}
		return broadcastDb;
	}
	
	public DatabaseUserManager getUserDb() {
		// DatabaseUserManager.getInstance returns null until init has run, so this getter returns
		// null until then and caches the manager from the first call after it.
		if(userDB==null){
			userDB=DatabaseUserManager.getInstance();		
		}
		return userDB;
	}

	public DatabaseBroadcastLikeManager getBroadcastLikeDb() {
		if(broadcastLikeDB==null){
			broadcastLikeDB=DatabaseBroadcastLikeManager.getInstance();
		}
		return broadcastLikeDB;
	}

	public DatabaseBrodcatMessageManager getBroadcastMessageDB() {
		if(broadcastMessageDB==null){
			broadcastMessageDB=DatabaseBrodcatMessageManager.getInstance();
		}
		return broadcastMessageDB;
	}

	public DatabaseContactManager getContactDB() {
		if (broadcastContactDB == null) {
			broadcastContactDB = DatabaseContactManager.getInstance();
		}
		return broadcastContactDB;

	}
	public DatabaseGroupManager getGroupDB() {
		if (groupDB == null) {
			groupDB = DatabaseGroupManager.getInstance();
		}
		return groupDB;

	}
	
	public DatabaseGroupUserManager getGroupUserDB() {
		if (groupUserDB == null) {
			groupUserDB = DatabaseGroupUserManager.getInstance();
		}
		return groupUserDB;

	}

}
