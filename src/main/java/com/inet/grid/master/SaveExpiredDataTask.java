/*
 * Grid task that sends the SaveExpiredParamDTO as one SaveExpiredDataMapredJob to the node picked
 * by ServiceUtil's getBestNode. It then returns the uuid string the job reports. Node choice
 * happens in map and result handling in reduce.
 */
package com.inet.grid.master;

import com.inet.grid.data.impl.SaveExpiredParamDTO;
import com.inet.grid.node.job.SaveExpiredDataMapredJob;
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

/** <code>SaveExpiredDataTask</code> */

public class SaveExpiredDataTask extends GridTaskAdapter<SaveExpiredParamDTO, String> {

	/** 
	 * serialVersionUID 
	 */
	private static final long serialVersionUID = 1981583807177823124L;

	@GridInstanceResource
	protected Grid grid = null;
	
	@Override
	public Map<? extends GridJob, GridNode> map(List<GridNode> nodes, SaveExpiredParamDTO param) throws GridException {
		
		Map<SaveExpiredDataMapredJob, GridNode> map = new HashMap<SaveExpiredDataMapredJob, GridNode>();
		
		// getBestNode is given the full candidate list, with no GridNodeManager or strategy
		// filtering before the choice.
		GridNode selectNode = new ServiceUtil().getBestNode(nodes);
				
		// Without a chosen node the map stays empty and no job is scheduled, so no uuid can be
		// reported.
		if(selectNode!=null)
			map.put(new SaveExpiredDataMapredJob(param), selectNode);
		
		return map;
	}

	@Override
	public String reduce(List<GridJobResult> results) throws GridException {
		// The first non-empty uuid of the saved document is returned; "" means none was reported.
		for (GridJobResult res : results) {
			String uuid = res.getData();
			
			if(uuid!=null && uuid.length()>0)
				return uuid;
		}
		return "";
	}

}
