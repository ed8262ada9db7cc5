/*
 * Grid task that sends a QueryDataMapredJob carrying the QueryParamDTO to every eligible node and
 * returns the first non-empty ContentDTO any of them produced. A node is eligible when
 * GridNodeManager holds an item under its id string and its "grid.node.strategy" attribute is
 * present and not host-locked. reduce never returns null.
 */
package com.inet.grid.master;

import com.inet.grid.core.GridNodeManager;
import com.inet.grid.data.ContentDTO;
import com.inet.grid.data.impl.QueryParamDTO;
import com.inet.grid.node.job.GridDataStrategy;
import com.inet.grid.node.job.QueryDataMapredJob;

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

/** <code>QueryDataTask</code> */

public class QueryDataTask extends GridTaskAdapter<QueryParamDTO, ContentDTO> {

	/** 
	 * serialVersionUID 
	 */
	private static final long serialVersionUID = -2922078726021655488L;

	@GridInstanceResource
	protected Grid grid = null;
	
	@Override
	public Map<? extends GridJob, GridNode> map(List<GridNode> nodes, QueryParamDTO param) throws GridException {
		
		Map<QueryDataMapredJob, GridNode> map = new HashMap<QueryDataMapredJob, GridNode>();
		
		// Each eligible node receives its own job built from the same parameter, so all of them
		// run the same query.
		for(GridNode n : nodes){
			
			Object nodeAtr = GridNodeManager.getInstance().getItem(n.getId().toString());
			
			if(nodeAtr!=null){
				
				GridDataStrategy strategy = n.getAttribute("grid.node.strategy");
	    		// Host-locked nodes and nodes without a strategy attribute are left out of the
	    		// query.
	    		if(strategy!=null && !strategy.isHostLocked())
	    			map.put(new QueryDataMapredJob(param), n);
			}
		}
		return map;
	}

	@Override
	public ContentDTO reduce(List<GridJobResult> results) throws GridException {
		// A result counts only if it is non-null and isEmpty() is false; the first such result is
		// returned.
		for (GridJobResult res : results) {
			ContentDTO content = res.getData();
			if(content!=null && !content.isEmpty())
				return content;
		}
		// When no node returned usable content, a freshly built ContentDTO is returned instead of
		// null.
		return new ContentDTO();
	}

}
