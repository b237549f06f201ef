package com.norrorel.model;

import java.util.HashMap;
import java.util.List;

/**
 * Keeps the contact list and a map from the last ten characters of each mobile number (all of a
 * shorter one) to the contact name. The first contact for a key keeps it.
 */
public class ContactsData {

	private List<Contact> _contactsList;
	private HashMap<String, String> hashNames = new HashMap<String, String>();

	public ContactsData(List<Contact> contactsList) {
		_contactsList = contactsList;
		for (int i = 0; i < _contactsList.size(); i++) {
			String number = _contactsList.get(i).getContactMobileNumber();
			// A 13-character number loses its first three.
			if (number.length() > 10)
				number = number.substring(number.length() - 10);
			if (!hashNames.containsKey(number)) {
				hashNames.put(number, _contactsList.get(i).getContactName());
			}
		}
	}

	public List<Contact> getContactsList() {
		return _contactsList;
	}

	public void add(List<Contact> contactsList) {
		_contactsList.addAll(contactsList);
		// Scans the whole list again, not just the added contacts.
		for (int i = 0; i < _contactsList.size(); i++) {
			String number1 = _contactsList.get(i).getContactMobileNumber();
			if (number1.length() > 10)
				number1 = number1.substring(number1.length() - 10);
			if (!hashNames.containsKey(number1)) {
				hashNames.put(number1, _contactsList.get(i).getContactName());
			}
		}
	}

	public HashMap<String, String> getHasgNames() {
		return hashNames;
	}

	public void deleteALL() {
		if (_contactsList != null) {
			_contactsList.clear();
			hashNames.clear();
		}
	}
}
