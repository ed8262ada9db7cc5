/*
 * Grid task that runs a single IndexerDataMapredJob for an IndexerParamDTO. When the parameter
 * names no node, ServiceUtil's getBestNode chooses where the job runs. Otherwise only the named
 * node is used, provided its strategy attribute exists and is not host-locked. reduce returns the
 * first non-empty string result, or "".
 */
package com.inet.grid.master;

import com.inet.grid.data.impl.IndexerParamDTO;
import com.inet.grid.node.job.GridDataStrategy;
import com.inet.grid.node.job.IndexerDataMapredJob;
import com.inet.grid.util.ServiceUtil;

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

/** <code>IndexerDataTask</code> */

public class IndexerDataTask extends GridTaskAdapter<IndexerParamDTO, String> {

	/** 
	 * serialVersionUID 
	 */
	private static final long serialVersionUID = -3832840713703202469L;

	@GridInstanceResource
	protected Grid grid = null;
	
	@Override
	public Map<? extends GridJob, GridNode> map(List<GridNode> nodes, IndexerParamDTO param) throws GridException {
		
		Map<IndexerDataMapredJob, GridNode> map = new HashMap<IndexerDataMapredJob, GridNode>();
		
		// without a target node the best available node is used
		if(param.getNode()==null) {
			// In this branch there is no GridNodeManager or strategy check; the node comes only
			// from getBestNode.
			GridNode selectNode = new ServiceUtil().getBestNode(nodes);
					
			map.put(new IndexerDataMapredJob(param), selectNode);
		}else {
			// Only the node whose id equals param.getNode() can get the job; if it is absent or
			// fails the strategy check, the map is empty.
			for(GridNode n : nodes){
				
				if(n.getId().equals(param.getNode())) {
					GridDataStrategy strategy = n.getAttribute("grid.node.strategy");
		    		if(strategy!=null && !strategy.isHostLocked())
		    			map.put(new IndexerDataMapredJob(param), n);
				}
				
			}
		}
		
		return map;
	}

	@Override
	public String reduce(List<GridJobResult> results) throws GridException {
		// Results are scanned in list order; null or empty strings are skipped and "" means none
		// qualified.
		for (GridJobResult res : results) {
			String uuid = res.getData();
			if(uuid!=null && uuid.length()>0)
				return uuid;
		}
		return "";
	}
}
