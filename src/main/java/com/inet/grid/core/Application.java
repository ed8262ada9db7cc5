/*
 * Shared string constants that identify applications by name, read directly through the interface.
 */
package com.inet.grid.core;

public interface Application {
	public static final String IWEBOS = "iwebos"; 
	public static final String IDESK = "iwebos"; 
	public static final String EMAIL = "email"; 
	public static final String NEWS = "news"; 
}
