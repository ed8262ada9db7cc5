/*
 * Grid task that sends a DeleteDataMapredJob carrying the QueryParamDTO to every eligible node and
 * returns the first non-empty string result. A node is eligible when GridNodeManager has an item
 * registered under its id string and its "grid.node.strategy" attribute exists and does not
 * disable deletes.
 */
package com.inet.grid.master;

import com.inet.grid.core.GridNodeManager;
import com.inet.grid.data.impl.QueryParamDTO;
import com.inet.grid.node.job.DeleteDataMapredJob;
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

/** <code>DeleteDataTask</code> */

public class DeleteDataTask extends GridTaskAdapter<QueryParamDTO, String> {

	/** 
	 * serialVersionUID 
	 */
	private static final long serialVersionUID = -7696351860646741434L;

	@GridInstanceResource
	protected Grid grid = null;
	
	@Override
	public Map<? extends GridJob, GridNode> map(List<GridNode> nodes, QueryParamDTO param) throws GridException {
		
		Map<DeleteDataMapredJob, GridNode> map = new HashMap<DeleteDataMapredJob, GridNode>();
		
		// Three nodes, two registered and one of those with deletes disabled, yield a map with a
		// single job.
		for(GridNode n : nodes){
			
			Object nodeAtr = GridNodeManager.getInstance().getItem(n.getId().toString());
			
			if(nodeAtr!=null){
				
				GridDataStrategy strategy = n.getAttribute("grid.node.strategy");
	    		// A missing strategy attribute excludes the node just as a disabled delete does.
	    		if(strategy!=null && !strategy.isDeleteDisabled())
	    			map.put(new DeleteDataMapredJob(param), n);
			}
		}
		return map;
	}

	@Override
	public String reduce(List<GridJobResult> results) throws GridException {
		// The first result that is neither null nor empty is returned; otherwise the result is "".
		for (GridJobResult res : results) {
			String uuid = res.getData();
			if(uuid!=null && uuid.length()>0)
				return uuid;
		}
		return "";
	}

}
