/*
 * Size-bounded page cache built on LruCache, with a separate HashMap behind keySet, containsKey,
 * values and clear.
 */
package com.quadaza.mowbly.android.util;

import android.support.v4.util.LruCache;

import com.quadaza.mowbly.android.ui.PageView;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

public class MapLruCache extends LruCache<String, PageView>{
	
	/**
	 * Kept apart from the LruCache entries: those four methods see only what callers add here
	 * through getMap, and clear leaves the LruCache entries in place.
	 */
	private HashMap<String , PageView> pageCache;
	
	public MapLruCache(int maxSize) {
		super(maxSize);
		pageCache = new HashMap<String , PageView>();
	}

	@Override
	protected int sizeOf(String key, PageView pageView) {
		// LruCache's default counts each entry as 1, so maxSize is a number of entries.
		return super.sizeOf(key, pageView);
	}

	public HashMap<String , PageView> getMap(){
		return pageCache == null ? new HashMap<String , PageView>() : pageCache;
	}

    public Set<String> keySet()
    {
        return pageCache.keySet();
    }
    
    public boolean containsKey(String key){
    	return pageCache.containsKey(key);
    }

    public Collection<PageView> values(){
    	return pageCache.values();
    }
    
    public void clear(){
    	pageCache.clear();
    }
}
