/*
 * ORMLite entity that keeps a user's id with public and current private key bytes under a
 * generated row id. Only setters and the private-key getter are exposed, so the public key and
 * user id are written but never read back through this class.
 */
package com.norrorel.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

/**
 * The signed-up user's key pair, stored by ORMLite under a generated row id and looked up by
 * userId. Both keys are Java-serialized key objects (Utils.toByteArray).
 */
public class User {

	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField
	private String userId;

	@DatabaseField(dataType = DataType.BYTE_ARRAY)
	private byte[] publicKey;

	/**
	 * Stored as a byte-array column like publicKey; callers turn it back into a key object
	 * themselves.
	 */
	@DatabaseField(dataType = DataType.BYTE_ARRAY)
	private byte[] currentPrivateKey;

	/**
	 * ORMLite uses this no-argument constructor when it reads rows.
	 */
	public User() {

	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setPublicKey(byte[] publicKey) {
		this.publicKey = publicKey;
	}

	public byte[] getCurrentPrivateKey() {
		return currentPrivateKey;
	}

	public void setCurrentPrivateKey(byte[] currentPrivateKey) {
		this.currentPrivateKey = currentPrivateKey;
	}
}
