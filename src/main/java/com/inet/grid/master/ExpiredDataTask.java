/*
 * Grid task that sends an ExpiredDataMapredJob carrying the ExpiredParamDTO to every eligible node
 * and reduces the Integer results to a single number. Eligibility matches the delete task: the
 * node is registered in GridNodeManager and its strategy attribute exists and does not disable
 * deletes.
 */
package com.inet.grid.master;

import com.inet.grid.core.GridNodeManager;
import com.inet.grid.data.impl.ExpiredParamDTO;
import com.inet.grid.node.job.ExpiredDataMapredJob;
import com.inet.grid.node.job.GridDataStrategy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.gridgain.grid.Grid;
import org.gridgain.grid.GridException;
import org.gridgain.grid.GridJob;
import org.gridgain.grid.GridJobResult;
import org.gridgain.grid.GridNode;
import org.gridgain.grid.GridTaskAdapter;
import org.gridgain.grid.resources.GridInstanceResource;

/** <code>ExpiredDataTask</code> */

public class ExpiredDataTask extends GridTaskAdapter<ExpiredParamDTO, Integer> {

	/** 
	 * serialVersionUID 
	 */
	private static final long serialVersionUID = -7681875055298431958L;

	@GridInstanceResource
	protected Grid grid = null;
	
	@Override
	public Map<? extends GridJob, GridNode> map(List<GridNode> nodes, ExpiredParamDTO param) throws GridException {
		
		Map<ExpiredDataMapredJob, GridNode> map = new HashMap<ExpiredDataMapredJob, GridNode>();
		
		for(GridNode n : nodes){
			
			Object nodeAtr = GridNodeManager.getInstance().getItem(n.getId().toString());
			
			if(nodeAtr!=null){
				
				GridDataStrategy strategy = n.getAttribute("grid.node.strategy");
	    		// Nodes whose strategy disables deletes receive no job, since this check reads
	    		// isDeleteDisabled.
	    		if(strategy!=null && !strategy.isDeleteDisabled())
				map.put(new ExpiredDataMapredJob(param), n);
			}
		}
		return map;
	}

	@Override
	public Integer reduce(List<GridJobResult> results) throws GridException {
		// Returns the first result greater than zero as it is, not a total; results 0, 3 and 5 in
		// that order give 3.
		for (GridJobResult res : results) {
			Integer k = res.getData();
			if(k!=null && k>0)
				return k;
		}
		// 0 is returned when every result is null, zero or negative, and also when there are no
		// results.
		return 0;
	}

}
