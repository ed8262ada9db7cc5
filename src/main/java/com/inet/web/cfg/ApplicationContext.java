package com.inet.web.cfg;

import com.inet.web.cache.Region;

import java.util.HashMap;
import java.util.Map;

/**
 * The services of the web application built from a {@link Configuration}: the named cache regions.
 */
public class ApplicationContext {

	/**
	 * Read and written only inside the synchronized createCache, so two threads asking for one
	 * name get one region.
	 */
	private final Map<String, Region<?>> regions = new HashMap<String, Region<?>>();

	/**
	 * Gives the cache region of a name; the same name gives the same region.
	 * 
	 * @param name name of the region
	 * @return the region
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T> Region<T> createCache(String name) {
		Region<T> region = (Region<T>) regions.get(name);
		if (region == null) {
			region = new Region<T>();
			regions.put(name, region);
		}
		return region;
	}
}
