package com.norrorel.model;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.List;

/**
 * Stored by ORMLite. gropUsers is not a column. id is generated on insert and is separate from
 * groupId.
 */
public class Group implements Serializable {

	public List<GroupUser> gropUsers;
	
	@DatabaseField(generatedId = true)
	private int id;
	
	@DatabaseField
	public String groupName;
	
	@DatabaseField
	public int groupId;
	
	/**
	 * Fills in an existing instance. The generated id is left as it is.
	 */
	public void set(int groupId, String groupName, List<GroupUser> gropUsers)
	{
		this.groupName = groupName;
		this.gropUsers = gropUsers;
		this.groupId = groupId;
	}
	/**
	 * @return the gropUsers
	 */
	public List<GroupUser> getGropUsers() {
		return gropUsers;
	}
	/**
	 * @param groupName the groupName to set
	 */
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	/**
	 * @param gropUsers the gropUsers to set
	 */
	public void setGropUsers(List<GroupUser> gropUsers) {
		this.gropUsers = gropUsers;
	}
	/**
	 * @return the groupName
	 */
	public String getGroupName() {
		return groupName;
	}
	
	/**
	 * @return the groupId
	 */
	public int getGroupId() {
		return groupId;
	}
}
