/*
 * Grid task that runs a separate CopyDataMapredJob with the same CopyParamDTO on every eligible
 * node and reduces the results to the first non-empty string. A node is eligible when
 * GridNodeManager holds an item for its id and its "grid.node.strategy" attribute is present and
 * does not disable saving.
 */
package com.inet.grid.master;

import com.inet.grid.core.GridNodeManager;
import com.inet.grid.data.impl.CopyParamDTO;
import com.inet.grid.node.job.CopyDataMapredJob;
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

/** <code>CopyDataTask</code> */

public class CopyDataTask extends GridTaskAdapter<CopyParamDTO, String> {

	/** 
	 * serialVersionUID 
	 */
	private static final long serialVersionUID = 391826623609563689L;

	@GridInstanceResource
	protected Grid grid = null;
	
	@Override
	public Map<? extends GridJob, GridNode> map(List<GridNode> nodes, CopyParamDTO param) throws GridException {
		
		Map<CopyDataMapredJob, GridNode> map = new HashMap<CopyDataMapredJob, GridNode>();
		
		// Each eligible node gets its own job instance, so the map has one entry per such node; if
		// no node qualifies, the map is empty.
		for(GridNode n : nodes){
			
			Object nodeAtr = GridNodeManager.getInstance().getItem(n.getId().toString());
			
			if(nodeAtr!=null){
				
				GridDataStrategy strategy = n.getAttribute("grid.node.strategy");
	    		// Nodes without a strategy attribute, or whose strategy disables saving, are
	    		// skipped.
	    		if(strategy!=null && !strategy.isSaveDisabled())
				map.put(new CopyDataMapredJob(param), n);
			}
		}
		return map;
	}

	@Override
	public String reduce(List<GridJobResult> results) throws GridException {
		// Results are checked in list order; null and empty strings are passed over, and "" means
		// none qualified.
		for (GridJobResult res : results) {
			String uuid = res.getData();
			if(uuid!=null && uuid.length()>0)
				return uuid;
		}
		return "";
	}

}
