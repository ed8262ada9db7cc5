/*
 * Management interface JBoss exposes for the loader, adding a configuration-file property.
 */
package com.inet.grid.core;

import org.jboss.system.ServiceMBean;

//MBean interface.

public interface NAGridJbossLoaderMBean extends ServiceMBean {
	String getConfigurationFile();
	void setConfigurationFile(String configurationFile);
}
