/*
 * Stores NodeDataEntry values by name in one named cache region, reached through a single instance
 * created on the first getInstance call.
 */
package com.inet.grid.core;

import com.inet.web.cache.Region;
import com.inet.web.cfg.Configuration;

public class GridNodeManager {

	private final String REGION_NAME = "WEBOS_GRID_GAIN_CACHE_MANAGER";
	private Region<NodeDataEntry> _regionCache;
	private static GridNodeManager instance;

	static {
		instance = null;
	}

	private GridNodeManager() {
		// The region is built from the web configuration only once, when the instance is created,
		// and every later caller shares it.
		_regionCache = new Configuration().configure().buildApplicationContext()
				.createCache(REGION_NAME);
	}

	public static GridNodeManager getInstance() {
		if (instance == null) {
			instance = new GridNodeManager();
		}
		return instance;
	}

	public void setItem(String name, NodeDataEntry value)  {
		_regionCache.add(name, value);
	}

	public NodeDataEntry getItem(String name) {
		return _regionCache.get(name);
	}

	public void removeItem(String name) {
		_regionCache.remove(name);
	}

}
