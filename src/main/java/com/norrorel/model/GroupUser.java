/*
 * Holds one member of a group as an ORMLite row. The id is generated on insert, and groupID links
 * the member to a group by number. set overwrites the other three fields without touching id.
 */
package com.norrorel.model;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class GroupUser implements Serializable {

	@DatabaseField(generatedId = true)
	private int id;
	
	@DatabaseField
	public String userName;
	
	@DatabaseField
	public int groupID;
	
	@DatabaseField
	public int isNew;
	
	/**
	 * Fills in an existing instance.
	 */
	public void set(String userName, int isnew, int groupId)
	{
		this.userName = userName;
		this.isNew = isnew;
		this.groupID = groupId;
	}
	
	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}
	
	/**
	 * @return the isNew flag
	 */
	public int isNew() {
		return isNew;
	}
	
}
