/*
 * Callback contract that an AppObservable calls once per change notification.
 */
package com.norrorel;

/**
 * Told by an AppObservable when the stored chats change; arg names the change, e.g.
 * "UPDATE_CHAT_INFO".
 */
public interface AppObserver {

	void update(AppObservable o, Object arg);
}
