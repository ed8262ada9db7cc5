package com.inet.base.service;

import java.util.UUID;

/**
 * Creates unique ids.
 */
public class UUIDGenerator {

	/**
	 * @return a new random UUID as text
	 */
	public static String getUUID() {
		// A random type 4 UUID: 36 characters including hyphens.
		return UUID.randomUUID().toString();
	}
}
