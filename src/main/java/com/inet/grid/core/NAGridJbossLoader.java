/*
 * JBoss service that ties the GridGain node's lifetime to the service lifecycle and keeps a
 * NodeDataEntry for the local node in GridNodeManager, keyed by the node ID string. startService
 * starts the grid first and then records the entry. stopService removes the entry and only then
 * stops the grid.
 */
package com.inet.grid.core;

import com.inet.grid.node.job.GridDataStrategy;

import org.gridgain.grid.GridNode;
import org.gridgain.grid.loaders.GridLoader;
import org.gridgain.grid.util.tostring.GridToStringBuilder;
import org.jboss.system.ServiceMBeanSupport;

@GridLoader(description = "JBoss loader")
public class NAGridJbossLoader extends ServiceMBeanSupport implements NAGridJbossLoaderMBean {

	public NAGridJbossLoader() {

	}

	/**
	 * Starts the grid; its node registers with the count of the documents it holds.
	 */
	@Override
	protected void startService() throws Exception {
		GridNode node = org.gridgain.grid.GridFactory.start().getLocalNode();
		GridDataStrategy strategy = node.getAttribute("grid.node.strategy");
		GridNodeManager.getInstance().setItem(node.getId().toString(), new NodeDataEntry(strategy.getFacadeFX().count()));
	}

	@Override
	protected void stopService() throws Exception {
		// The entry is removed first because the local node ID is read from the running grid,
		// which stop(true) then shuts down.
		GridNodeManager.getInstance().removeItem(org.gridgain.grid.GridFactory.getGrid().getLocalNode().getId().toString());
		org.gridgain.grid.GridFactory.stop(true);
	}

	@Override
	public String getConfigurationFile() {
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
