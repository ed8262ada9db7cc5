package com.inet.grid.core;

import org.gridgain.grid.loaders.GridLoader;
import org.gridgain.grid.util.tostring.GridToStringBuilder;
import org.jboss.system.ServiceMBeanSupport;

/**
 * JBoss MBean service registered as a GridGain loader; it keeps no state of its own.
 */
@GridLoader(description = "JBoss loader")
public class NAGridJbossLoader extends ServiceMBeanSupport implements NAGridJbossLoaderMBean {

	public NAGridJbossLoader() {

	}

	@Override
	public String getConfigurationFile() {
		// There is no configuration file: this always returns null, and the setter below ignores
		// its value.
		return null;
	}

	@Override
	public void setConfigurationFile(String configurationFile) {	
		
	}

	
	@Override
	public String toString() {
		return GridToStringBuilder.toString(NAGridJbossLoader.class, this);
	}
}
