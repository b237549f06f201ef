/*
 * Keeps the app's in-memory contact, group and broadcast collections, each in one lazily created
 * data object. A set or add method creates that object from the first non-null list and appends
 * later lists to it. A null list changes nothing. The delete methods empty the object but keep it,
 * so a later set appends to the cleared object. Getters return null until the first non-null list
 * arrives.
 */
package com.norrorel.utils;

import com.norrorel.model.Broadcast;
import com.norrorel.model.BroadcastDTO;
import com.norrorel.model.Contact;
import com.norrorel.model.ContactsData;
import com.norrorel.model.Group;
import com.norrorel.model.GroupData;

import java.util.List;

public class DataController {

	private ContactsData _contactsDTO;
	private GroupData _groupsDTO;
	private BroadcastDTO _broadcastDTO;
	private final String TAG = "[GreatBuyz]DataController";

	public ContactsData getContactsDTO() {
		return _contactsDTO;
	}

	public void setContactsData(List<Contact> listContact) {
		if (listContact != null) {
			if (_contactsDTO == null)
				_contactsDTO = new ContactsData(listContact);
			else
				_contactsDTO.add(listContact);
		}
	}

	public void deleteAllContacts() {
		if (_contactsDTO != null)
			_contactsDTO.deleteALL();
	}

	public GroupData getGroupsDTO() {
		return _groupsDTO;
	}

	public void setGroupsData(List<Group> listGroup) {
		if (listGroup != null) {
			if (_groupsDTO == null)
				_groupsDTO = new GroupData(listGroup);
			else
				_groupsDTO.add(listGroup);
		}
	}

	public void deleteAllGroups() {
		if (_groupsDTO != null)
			_groupsDTO.deleteALL();
	}

	public BroadcastDTO getBroadcastDTO() {
		return _broadcastDTO;
	}

	/**
	 * This method holds this object's monitor while it creates or appends; addBroadCastsToExist
	 * does the same work without it.
	 */
	public synchronized void setBroadCastData(List<Broadcast> listBroadCast) {
		if (listBroadCast != null) {
			if (_broadcastDTO == null)
				_broadcastDTO = new BroadcastDTO(listBroadCast);
			else
				_broadcastDTO.add(listBroadCast);
		}
	}

	public void addBroadCastsToExist(List<Broadcast> broadCastList) {
		if (broadCastList != null) {
			if (_broadcastDTO == null)
				_broadcastDTO = new BroadcastDTO(broadCastList);
			else
				_broadcastDTO.add(broadCastList);
		}
	}

	public void deleteBroadcast() {
		if (_broadcastDTO != null)
			_broadcastDTO.deleteAll();
	}

}
