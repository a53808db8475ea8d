package com.quadaza.mowbly.android.util;

import com.quadaza.mowbly.android.ui.PageView;

import java.util.LinkedHashMap;
import java.util.Map;

public class LRUCacheImpl extends LinkedHashMap<String, PageView>{
	
	private int capacity;
	private static final long serialVersionUID = 1L;
	
	public LRUCacheImpl(int capacity, float loadfactor) {
		// Access order, so the least recently used page is the eldest.
		super(capacity, loadfactor, true);
		this.capacity = capacity;
	}
	@Override
	protected boolean removeEldestEntry(
			Map.Entry<String, PageView> eldest) {
		return size() > this.capacity;
	}

}
