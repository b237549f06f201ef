/*
 * Keeps the in-memory list of broadcasts and merges updates into it under the instance lock. add
 * either appends a batch outright or folds a single broadcast into the entry with the same id,
 * found by getPosition. addBroadcastMessageToBroadcast replaces one entry's messages. The list
 * passed to the constructor is used directly, so its owner sees every change.
 */
package com.norrorel.model;

import java.util.ArrayList;
import java.util.List;

public class BroadcastDTO {

	private List<Broadcast> broadCastList;

	public BroadcastDTO(List<Broadcast> broadcastList) {
		broadCastList = broadcastList;
	}

	public List<Broadcast> getBroadCastList() {
		return broadCastList;
	}

	public synchronized void add(List<Broadcast> broadcastList) {
		// Batches of two or more are appended without checking ids, so an id already present can
		// appear twice; an empty list changes nothing.
		if (broadcastList.size() > 1) {
			System.out.println("size is greater 1 adding list ***"
					+ broadcastList.size());

			broadCastList.addAll(broadcastList);

		} else if (broadcastList.size() == 1) {
			System.out.println("single broadcast ***" + broadcastList.size());
			Broadcast broadcastObj = broadcastList.get(0);
			int position = getPosition(broadcastObj.getId());
			System.out.println("position ***" + position);
			if (position == -1) {
				broadCastList.add(broadcastObj);
			} else {
				if (broadcastObj.getBroadcastList().size() > 0)
					System.out
							.println("broadcast.getBroadcastList().get(0).getMessageText() ***"
									+ broadcastObj.getBroadcastList().get(0)
											.getMessageText());
				// Incoming messages are appended only if the stored entry already holds some;
				// otherwise they are dropped, while the two times below still update.
				if (broadCastList.get(position).getBroadcastList() != null
						&& broadCastList.get(position).getBroadcastList().size() > 0) {
					System.out
							.println("(broadCastList.get(position).getBroadcastList() ***"
									+ broadCastList.get(position)
											.getBroadcastList().size());
					broadCastList.get(position).getBroadcastList()
							.addAll(broadcastObj.getBroadcastList());
				}
				broadCastList.get(position).setLastUpdated(
						broadcastObj.lastUpdated);
				broadCastList.get(position).setLastMessageUpdated(
						broadcastObj.getLastMessageUpdated());
			}
		}
	}

	public synchronized void addBroadcastMessageToBroadcast(
			ArrayList<BroadcastMessage> broadcastMessageList, String broadcastId) {
		if (broadcastMessageList != null) {
			int position = getPosition(broadcastId);
			System.out.println("position ***" + position);
			if (position != -1) {
				broadCastList.get(position).setBroadcastList(broadcastMessageList);
			}
		}
	}

	public synchronized void deleteAll() {
		if (broadCastList != null) {
			broadCastList.clear();
		}
	}

	/**
	 * Scans in order with a case-insensitive id match and returns the first matching index, or -1
	 * when nothing matches or the list is null or empty.
	 */
	private int getPosition(String broadcastId) {
		int position = -1;
		if (broadCastList != null && broadCastList.size() > 0) {
			for (int i = 0; i < broadCastList.size(); i++) {

				if (broadCastList.get(i)
						.getId()
						.equalsIgnoreCase(
								broadcastId)) {
					position = i;
					break;
				}
			}
		}
		return position;
	}
}
