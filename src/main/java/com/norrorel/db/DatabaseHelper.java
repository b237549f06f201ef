/*
 * Opens the SQLite database file through ORMLite, creates the seven model tables on first open and
 * patches older schemas on upgrade. Each model has a DAO getter that builds its DAO on first call
 * and caches it in a field, so later calls reuse one instance per helper. onUpgrade itself uses
 * the BroadcastMessage getter, so a DAO can be built while the schema is still being changed.
 */
package com.norrorel.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.norrorel.model.Broadcast;
import com.norrorel.model.BroadcastMessage;
import com.norrorel.model.Contact;
import com.norrorel.model.Group;
import com.norrorel.model.GroupUser;
import com.norrorel.model.LikeModel;
import com.norrorel.model.User;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME ="buni.db";
	
	// database version
	private static final int DATABASE_VERSION = 2;

	/**
	 * DAO caches filled by the getters below; each stays null until its getter succeeds.
	 */
	private Dao<Broadcast, Integer> broadcastDao = null;
	private Dao<BroadcastMessage, Integer> broadcastMsgDao = null;
	private Dao<Contact, Integer> ContactDao = null;
	private Dao<Group, Integer> groupsDao = null;
	private Dao<GroupUser, Integer> groupUserDao = null;
	private Dao<LikeModel, Integer> likesDao = null;
	private Dao<User, Integer> userDao = null;

	
	private Context context = null;

	public DatabaseHelper(Context context){
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
		
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		// Runs only when the database file is first created; a failure on any table is rethrown
		// unchecked, so the open fails rather than carrying on.
		try {
			TableUtils.createTable(connectionSource, Broadcast.class);
			TableUtils.createTable(connectionSource, BroadcastMessage.class);
			TableUtils.createTable(connectionSource, Contact.class);
			TableUtils.createTable(connectionSource, Group.class);
			TableUtils.createTable(connectionSource, GroupUser.class);
			TableUtils.createTable(connectionSource, LikeModel.class);
			TableUtils.createTable(connectionSource, User.class);
			
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		// Adds the likeType column to BroadcastMessage for databases created before version 2; an
		// error is printed and the upgrade moves on to the next step.
		if (oldVersion < 2) {
			try {
				getBroadcastMsgDao().executeRaw("ALTER TABLE 'BroadcastMessage' ADD COLUMN likeType INTEGER;");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Creates the User table for any database older than version 6; with DATABASE_VERSION at 2
		// this runs on every upgrade, and errors are printed without stopping the upgrade.
		if(oldVersion < 6){
			try {
		TableUtils.createTable(connectionSource, User.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		
	}

	
	 public Dao<Broadcast, Integer> getBroadcastDao() {
		  	// Builds the DAO on first use; if getDao throws, the error is printed, the field stays
		  	// null and null is returned, so the next call tries again. The other getters follow
		  	// the same pattern.
		  	if (broadcastDao == null) {
		  		try {
		  			broadcastDao =getDao(Broadcast.class);
				} catch (SQLException e) {
			  		e.printStackTrace();
				}
		  	}
		  	return broadcastDao;
		  }
	 
 public Dao<BroadcastMessage, Integer> getBroadcastMsgDao() {
	  	if (broadcastMsgDao == null) {
	  		try {
	  			broadcastMsgDao =getDao(BroadcastMessage.class);
			} catch (SQLException e) {
		  		e.printStackTrace();
			}
	  	}
	  	return broadcastMsgDao;
	  }
 
 public Dao<Contact, Integer> getContactDao() {
	  	if (ContactDao == null) {
	  		try {
	  			ContactDao =getDao(Contact.class);
			} catch (SQLException e) {
		  		e.printStackTrace();
			}
	  	}
	  	return ContactDao;
	  }
 
 public Dao<Group, Integer> getGroupsDao() {
	  	if (groupsDao == null) {
	  		try {
	  			groupsDao =getDao(Group.class);
			} catch (SQLException e) {
		  		e.printStackTrace();
			}
	  	}
	  	return groupsDao;
	  }
 
 public Dao<GroupUser, Integer> getGroupsUserDao() {
	  	if (groupUserDao == null) {
	  		try {
	  			groupUserDao =getDao(GroupUser.class);
			} catch (SQLException e) {
		  		e.printStackTrace();
			}
	  	}
	  	return groupUserDao;
	  }
 public Dao<LikeModel, Integer> getLikesDao() {
	  	if (likesDao == null) {
	  		try {
	  			likesDao =getDao(LikeModel.class);
			} catch (SQLException e) {
		  		e.printStackTrace();
			}
	  	}
	  	return likesDao;
	  }
 public Dao<User, Integer> getUserDao() {
	  	if (userDao == null) {
	  		try {
	  			userDao =getDao(User.class);
			} catch (SQLException e) {
		  		e.printStackTrace();
			}
	  	}
	  	return userDao;
	  }
 
 

}
