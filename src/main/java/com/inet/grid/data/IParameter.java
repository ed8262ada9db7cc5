package com.inet.grid.data;

import java.io.Serializable;

/**
 * It is super class of any parameter object type used in grid job
 * 
 */
public interface IParameter  extends Serializable {

	/**
	 * Determine that if this job need running on all nodes of grid
	 * This method should be called when you need up data all grid nodes or 
	 * other cases.
	 * 
	 * Depend on this method, grid will decide grid job running with a 
	 * node most effect, or all nodes of grid.
	 * 
	 * If this method return true, the grid job will runs with number thread  
	 * of nodes of grid
	 * 
	 * @return true if grid service job need running on all nodes of grid
	 */

	public boolean isAllNodeRequired();
	
}
