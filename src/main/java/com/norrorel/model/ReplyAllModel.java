/*
 * Pairs a number with message text. Both are fixed at construction, and the class carries no
 * ORMLite annotations.
 */
package com.norrorel.model;

import java.io.Serializable;

public class ReplyAllModel implements Serializable {
	private String number;
	private String message;

	public ReplyAllModel(String number, String message) {
		this.number = number;
		this.message = message;
	}

	public String getNumber() {
		return number;
	}

	public String getMessage() {
		return message;
	}
}
