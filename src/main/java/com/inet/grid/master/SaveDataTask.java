/*
 * Grid task that sends the SaveParamDTO as one SaveDataMapredJob to the node ServiceUtil's
 * getBestNode picks from the candidates, then returns the uuid string the job reports. map makes
 * the placement decision; reduce reads the job results after execution.
 */
package com.inet.grid.master;

import com.inet.grid.data.impl.SaveParamDTO;
import com.inet.grid.node.job.SaveDataMapredJob;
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

/** <code>SaveDataTask</code> */

public class SaveDataTask extends GridTaskAdapter<SaveParamDTO, String> {

	/** 
	 * serialVersionUID 
	 */
	private static final long serialVersionUID = -4838776944046084228L;

	@GridInstanceResource
	protected Grid grid = null;
	
	@Override
	public Map<? extends GridJob, GridNode> map(List<GridNode> nodes, SaveParamDTO param) throws GridException {
		
		Map<SaveDataMapredJob, GridNode> map = new HashMap<SaveDataMapredJob, GridNode>();
		
		// Only one node is chosen, so at most one job is created per task run.
		GridNode selectNode = new ServiceUtil().getBestNode(nodes);
				
		// A null choice leaves the map empty, so no job runs, and reduce would see no results and
		// return "".
		if(selectNode!=null)
			map.put(new SaveDataMapredJob(param), selectNode);
		
		return map;
	}

	@Override
	public String reduce(List<GridJobResult> results) throws GridException {
		// The first non-empty uuid of the saved document wins; "" means no job reported one.
		for (GridJobResult res : results) {
			String uuid = res.getData();
			
			if(uuid!=null && uuid.length()>0)
				return uuid;
		}
		return "";
	}

}
