package com.norrorel.model;

import java.util.HashMap;
import java.util.List;

/**
 * Keeps the contact list and a map from the last ten characters of each mobile number to the
 * contact name.
 */
public class ContactsData {

	private List<Contact> _contactsList;
	private HashMap<String, String> hashNames = new HashMap<String, String>();

	public ContactsData(List<Contact> contactsList) {
		_contactsList = contactsList;
		for (int i = 0; i < _contactsList.size(); i++) {
			String number = _contactsList.get(i).getContactMobileNumber();
			// The check uses the full number, but the key stored is its last ten characters. A
			// 13-character number loses its first three. Numbers must have at least ten
			// characters.
			if (!hashNames.containsKey(number)) {
				number = number.substring(number.length() - 10);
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
			if (!hashNames.containsKey(number1)) {
				number1 = number1.substring(number1.length() - 10);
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
