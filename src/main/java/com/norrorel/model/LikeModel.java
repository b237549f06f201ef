/*
 * Records one user's like on a broadcast as an ORMLite row with a generated id. The broadcast and
 * user ids are set only through the constructor, while likeType can change afterwards.
 */
package com.norrorel.model;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class LikeModel implements Serializable {
	@DatabaseField(generatedId = true)
	int id;

	@DatabaseField
	private String broadCastId;

	@DatabaseField
	private String userId;

	@DatabaseField
	private int likeType;

	/**
	 * No-arg constructor that ORMLite uses when reading rows.
	 */
	public LikeModel() {

	}

	public LikeModel(String bId, String uId, int type) {
		this.broadCastId = bId;
		this.userId = uId;
		this.likeType = type;

	}

	public String getBroadCastId() {
		return broadCastId;
	}

	public String getUserId() {
		return userId;
	}

	public int getLikeType() {
		return likeType;
	}

	public void setLikeType(int likeType) {
		this.likeType = likeType;
	}

}
