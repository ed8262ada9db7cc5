/*
 * Grid task that asks every eligible node, through one FindNodeMapredJob per node, about the
 * QueryParamDTO. It answers with the id of a node whose job returned a positive Long. A node is
 * eligible when GridNodeManager has an item for its id and its "grid.node.strategy" attribute is
 * present and not host-locked.
 */
package com.inet.grid.master;

import com.inet.grid.core.GridNodeManager;
import com.inet.grid.data.impl.QueryParamDTO;
import com.inet.grid.node.job.FindNodeMapredJob;
import com.inet.grid.node.job.GridDataStrategy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.gridgain.grid.Grid;
import org.gridgain.grid.GridException;
import org.gridgain.grid.GridJob;
import org.gridgain.grid.GridJobResult;
import org.gridgain.grid.GridNode;
import org.gridgain.grid.GridTaskAdapter;
import org.gridgain.grid.resources.GridInstanceResource;

/** <code>FindNodeTask</code> */

public class FindNodeTask extends GridTaskAdapter<QueryParamDTO, UUID> {

	/** 
	 * serialVersionUID 
	 */
	private static final long serialVersionUID = 872229226215763400L;

	@GridInstanceResource
	protected Grid grid = null;
	
	@Override
	public Map<? extends GridJob, GridNode> map(List<GridNode> nodes, QueryParamDTO param) throws GridException {
		
		Map<FindNodeMapredJob, GridNode> map = new HashMap<FindNodeMapredJob, GridNode>();
		
		for(GridNode n : nodes){
			
			Object nodeAtr = GridNodeManager.getInstance().getItem(n.getId().toString());
			
			if(nodeAtr!=null){
				
				GridDataStrategy strategy = n.getAttribute("grid.node.strategy");
	    		// Host-locked nodes and nodes without a strategy attribute get no job, so they can
	    		// never be the returned node.
	    		if(strategy!=null && !strategy.isHostLocked())
	    			map.put(new FindNodeMapredJob(param), n);
			}
		}
		
		return map;
	}

	@Override
	public UUID reduce(List<GridJobResult> results) throws GridException {
		// the id of the first node that reports a positive result
		for (GridJobResult res : results) {
			// The job result is read as a Long; for results null, 0 and 7 from nodes A, B and C,
			// node C's id is returned.
			Long uuid = res.getData();
			if(uuid!=null && uuid.longValue()>0)
				return res.getNode().getId();
		}
		// null means no result was positive, including the case where no job ran.
		return null;
	}
}
