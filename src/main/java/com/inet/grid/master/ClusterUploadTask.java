/*
 * Grid task that sends an UploadParamDTO as one ClusterUploadMapredJob to the node chosen by
 * ServiceUtil's CPUEffective. It then returns the first non-empty string among the job results.
 * map decides where the job runs; reduce reads the collected results afterwards.
 */
package com.inet.grid.master;

import com.inet.grid.data.impl.UploadParamDTO;
import com.inet.grid.node.job.ClusterUploadMapredJob;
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

/** <code>ClusterUploadTask</code> */

public class ClusterUploadTask extends GridTaskAdapter<UploadParamDTO, String> {

	/** 
	 * serialVersionUID 
	 */
	private static final long serialVersionUID = 1141283780814115041L;

	@GridInstanceResource
	protected Grid grid = null;

	@Override
	public Map<? extends GridJob, GridNode> map(
			List<GridNode> nodes, UploadParamDTO param) throws GridException {
		
		Map<ClusterUploadMapredJob, GridNode> map = new HashMap<ClusterUploadMapredJob, GridNode>();
		
		GridNode selectNode = new ServiceUtil().CPUEffective(nodes);
				
		// If CPUEffective returns null, the map stays empty and no job is created.
		if(selectNode!=null)
			map.put(new ClusterUploadMapredJob(param), selectNode);
		
		return map;
	}

	@Override
	public String reduce(List<GridJobResult> results) throws GridException {
		// Null and empty strings are skipped in list order; if every result is one of these, "" is
		// returned.
		for (GridJobResult res : results) {
			String uuid = res.getData();
			
			if(uuid!=null && uuid.length()>0)
				return uuid;
		}
		return "";
	}

}
