/*
 * Callback through which a fragment reports being attached, with its index.
 */
package com.norrorel.utils;

public interface OnFragmentCreated {

	public void onFragmentAttached(int index);
}
