package com.inet.web.cfg;

/**
 * Configuration of the web application's services; it builds the application context that creates the cache
 * regions.
 */
public class Configuration {

	/**
	 * Reads the settings. The in-memory cache regions need none, so the configuration stays as it is.
	 * 
	 * @return this configuration
	 */
	public Configuration configure() {
		return this;
	}

	/**
	 * @return a new application context with this configuration
	 */
	public ApplicationContext buildApplicationContext() {
		// Each call gives a new context with empty regions; a name is shared only within one
		// context.
		return new ApplicationContext();
	}
}
