/*
 * Holds the single instance, created by init with a Context, that reads and writes Contact rows
 * through the contact DAO of its own DatabaseHelper; getInstance returns null until init runs.
 * getContactByNumber matches stored numbers by their ending, addContactsAll inserts a list in one
 * batch call, and delete and update act on the row with the contact's id. Errors are printed and
 * turn into 0 or null.
 */
package com.norrorel.db;

import android.content.Context;

import com.norrorel.model.Broadcast;
import com.norrorel.model.Contact;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.Callable;

public class DatabaseContactManager implements Serializable {

	private static DatabaseContactManager instance = null;
	private DatabaseHelper helper;

	public static void init(Context ctx) {
		if (null == instance) {
			instance = new DatabaseContactManager(ctx);

		}
	}

	public static DatabaseContactManager getInstance() {
		return instance;
	}

	private DatabaseContactManager(Context ctx) {
		helper = new DatabaseHelper(ctx);
	}

	private DatabaseHelper getHelper() {
		return helper;
	}


	/******** CONTACTS TABLE ******/
	// Adds the given broadcast to the broadcast table
	public int addContact(Broadcast message)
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

	// Get contacts list by mobile number 
	public  List<Contact> getContactByNumber(String mobileNum)
	{
		List<Contact> contactList = null;
		try
		{
			Dao<Contact, Integer> contactDao = getHelper().getContactDao();
			// The like pattern is bound through a SelectArg, so mobileNum is passed as a query
			// argument and not spliced into SQL text. The leading % makes it a suffix match, e.g.
			// 5550100 also matches 0215550100. An empty mobileNum matches every non-null number,
			// and a null one becomes the text "%null".
			QueryBuilder<Contact, Integer> contactQb = contactDao.queryBuilder();
			// Matches the number as stored, with or without its country code ("+91..." for a 10-digit number).
			contactQb.where().like("contactMobileNumber", new SelectArg("%" + mobileNum));
			PreparedQuery<Contact> query = contactQb.prepare();
			contactList = contactDao.query(query);

		}
		catch(Exception e)
		{

			try {
				e.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return contactList;
	}


	// Add Contacts in batch
	public void  addContactsAll( final List<Contact> contactList)
	{
		try
		{
			// All the creates run inside one callBatchTasks call with auto-commit off; the first
			// failing create ends the loop, and the exception is only printed.
			getHelper().getContactDao().callBatchTasks(new Callable<Object>() {
				public Contact call() throws Exception {

					for (Contact contact : contactList) 
					{
						getHelper().getContactDao().create(contact);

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

	// remove  contact
	public int deleteContact(Contact contact)
	{
		int isDeleted = 0;
		try
		{
			// delete removes the row whose id equals the contact's id field and returns 1, or 0 if
			// none matched.
			isDeleted = getHelper().getContactDao().delete(contact);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return isDeleted;
	}


	// Update contact 
	public int updateContact(Contact contact)
	{
		int isUpdated = 0;
		try
		{
			// Writes every field of contact over the row with the same id.
			isUpdated = getHelper().getContactDao().update(contact);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return isUpdated;
	}

	// Get list of all contacts
	public List<Contact> getAllContactLists()
	{
		List<Contact> contactList=null;

		try
		{
			// Returns every contact row without a filter; null only if the query throws.
			contactList=getHelper().getContactDao().queryForAll();

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return contactList;
	}




}
