/*
 * Plain holder for one contact row; both flags start false rather than null.
 */
package com.norrorel.model;

public class ContactSample {
	
	public String contactName;
	public String num;
	public Boolean isContactChecked = false;
	public Boolean isHeader = false;
	
}
