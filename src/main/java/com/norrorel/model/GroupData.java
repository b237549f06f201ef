/*
 * Wraps a caller-supplied list of groups. add appends without removing duplicates, and deleteALL
 * empties that same list in place.
 */
package com.norrorel.model;

import java.util.List;

public class GroupData {
	
	private List<Group> _groupList;
	
	public GroupData(List<Group> groupList){
		_groupList = groupList;

	}
	
	public List<Group> getGroupsList(){
		return _groupList;

	}
	
	public void add(List<Group> groupList){
		_groupList.addAll(groupList);
	}

	public void deleteALL() {
		if(_groupList!=null){
			_groupList.clear();
		}
	}
}
