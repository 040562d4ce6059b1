/*
 * Keeps the last maxSize strings in insertion order and answers membership queries. The list
 * decides which entry is evicted, while the set gives the constant-time lookup used by isExist.
 */
package com.bravenix.xrun.utils;

import com.bravenix.applib.utils.OtzLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RotateQueue {
	private int maxSize;
	private List<String> datas;
	private Set<String> dataSet;

	public RotateQueue(int n) {
		maxSize = n;
		datas = new ArrayList<String>();
		dataSet = new HashSet<String>();
	}

	/**
	 * n must be at least 1; with 0 the first add calls get(0) on an empty list and throws. A
	 * string added twice takes two list slots but one set entry, so evicting its older copy makes
	 * isExist false while the newer copy is still queued.
	 */
	public void add(String e) {
		// Drop the oldest entry once the queue is full
		if (datas.size() >= maxSize) {
			String last = datas.get(0);
			// Removing index 0 shifts every remaining element, so each eviction costs time linear
			// in maxSize.
			datas.remove(0);
			dataSet.remove(last);
		}
		datas.add(e);
		dataSet.add(e);
	}
	
	public boolean isExist(String e) {
		return dataSet.contains(e);
	}
	
	public void print() {
		// Iterates the set, so the log order is hash order, not insertion order.
		for(String s:dataSet) {
			OtzLog.i("queue", s);
		}
	}
}
