/*
 * Contract for a subject that keeps AppObservers and passes one change argument to each of them.
 */
package com.norrorel;

/**
 * Keeps a list of AppObservers and calls update on each of them in notifyObservers.
 */
public interface AppObservable {

	void addObserver(AppObserver obs);

	void deleteObserver(AppObserver obs);

	void notifyObservers(Object arg);
}
