/*
 * Parcelable ORMLite entity for a contact that can also carry its group in memory. The stored
 * columns are the id, name, number, type and key bytes. writeToParcel and the private Parcel
 * constructor must stay in exact step, since the group and its users travel as a flag, a count and
 * plain values rather than as nested Parcelables.
 */
package com.norrorel.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;
import java.util.List;

/**
 * A phone contact, stored by ORMLite under a generated row id. contactType is "register",
 * "unregister", "group" or empty. groupInfo is set only for group entries and is not a column.
 */
public class Contact implements Parcelable {

	/**
	 * Assigned by ORMLite when the row is created; the public constructor leaves it 0 until then.
	 */
	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField
	public String contactName;

	@DatabaseField
	public String contactMobileNumber;

	@DatabaseField
	public String contactType;

	// The X.509 encoding of the contact's RSA public key, once fetched from the server.
	@DatabaseField(dataType = DataType.BYTE_ARRAY)
	private byte[] publicKey;

	private Group groupInfo;

	/**
	 * ORMLite uses this no-argument constructor when it reads rows.
	 */
	public Contact() {

	}

	public Contact(String contactName, String contactMobileNumber, String contactType, Group groupInfo) {
		this.contactName = contactName;
		this.contactMobileNumber = contactMobileNumber;
		this.contactType = contactType;
		this.groupInfo = groupInfo;
	}

	/**
	 * Reads the fields in the order writeToParcel wrote them.
	 */
	private Contact(Parcel in) {
		id = in.readInt();
		contactName = in.readString();
		contactMobileNumber = in.readString();
		contactType = in.readString();
		// A null key is written as length -1 and read back as null, so contacts without a fetched
		// key survive the round trip.
		publicKey = in.createByteArray();
		// 1 marks a group block that follows; 0 means none was written and groupInfo stays null.
		if (in.readInt() == 1) {
			int groupId = in.readInt();
			String groupName = in.readString();
			List<GroupUser> users = null;
			int count = in.readInt();
			// A count of -1 restores a null user list, while 0 restores an empty one, so the
			// difference between the two survives the round trip.
			if (count >= 0) {
				users = new ArrayList<GroupUser>();
				for (int i = 0; i < count; i++) {
					GroupUser user = new GroupUser();
					user.set(in.readString(), in.readInt(), in.readInt());
					users.add(user);
				}
			}
			groupInfo = new Group();
			groupInfo.set(groupId, groupName, users);
		}
	}

	public String getContactName() {
		return contactName;
	}

	public String getContactMobileNumber() {
		return contactMobileNumber;
	}

	public String getContactType() {
		return contactType;
	}

	public void setContactType(String contactType) {
		this.contactType = contactType;
	}

	public byte[] getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(byte[] publicKey) {
		this.publicKey = publicKey;
	}

	public Group getGroupInfo() {
		return groupInfo;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The group and its users are written field by field. A missing group is written as 0 and a
	 * missing user list as -1.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeString(contactName);
		out.writeString(contactMobileNumber);
		out.writeString(contactType);
		out.writeByteArray(publicKey);
		out.writeInt(groupInfo == null ? 0 : 1);
		if (groupInfo != null) {
			out.writeInt(groupInfo.getGroupId());
			out.writeString(groupInfo.getGroupName());
			List<GroupUser> users = groupInfo.getGropUsers();
			out.writeInt(users == null ? -1 : users.size());
			// Each user is three values in a fixed order (userName, isNew, groupID) that the
			// reading loop consumes in the same order; a new user field needs the same change on
			// both sides.
			for (int i = 0; users != null && i < users.size(); i++) {
				out.writeString(users.get(i).userName);
				out.writeInt(users.get(i).isNew);
				out.writeInt(users.get(i).groupID);
			}
		}
	}

	/**
	 * Required by Parcelable: createFromParcel hands the parcel to the private constructor, and
	 * newArray gives an array of the asked size with null entries.
	 */
	public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
		public Contact createFromParcel(Parcel in) {
			return new Contact(in);
		}

		public Contact[] newArray(int size) {
			return new Contact[size];
		}
	};
}
