package com.inet.web.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A cache region that keeps its values in memory under string keys.
 *
 * @param <T> type of the values
 */
public class Region<T> {

	/**
	 * ConcurrentHashMap rejects null keys and values, so add with a null value, or any call with a
	 * null key, throws NullPointerException.
	 */
	private final Map<String, T> values = new ConcurrentHashMap<String, T>();

	/**
	 * Puts a value, replacing the one the key had.
	 * 
	 * @param key key of the value
	 * @param value the value
	 */
	public void add(String key, T value) {
		values.put(key, value);
	}

	/**
	 * @param key key of the value
	 * @return the value, or null if the key has none
	 */
	public T get(String key) {
		return values.get(key);
	}

	/**
	 * @param key key of the value to remove
	 */
	public void remove(String key) {
		values.remove(key);
	}
}
