package com.inet.grid.master;

import com.inet.grid.core.GridNodeManager;
import com.inet.grid.core.NodeDataEntry;
import com.inet.grid.data.impl.UploadParamDTO;
import com.inet.grid.node.job.GridDataStrategy;
import com.inet.grid.node.job.SearchUploadMapredJob;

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

/**
 * Sends the upload to every known node whose host is not locked and returns the first non-empty
 * byte result.
 */
public class SearchUploadTask extends GridTaskAdapter<UploadParamDTO, byte[]>
{
	private static final long serialVersionUID = -6819672327313237577L;

	@GridInstanceResource
	protected Grid grid = null;

	/**
	 * @param subgrid
	 *            nodes available for the task.
	 * @param param
	 *            upload parameters.
	 * @throws GridException .
	 * @return upload jobs mapped to their nodes.
	 */
	public Map<? extends GridJob, GridNode> map(List<GridNode> subgrid, UploadParamDTO param) throws GridException
	{
		Map<SearchUploadMapredJob, GridNode> map = new HashMap<SearchUploadMapredJob, GridNode>();

		for(GridNode node : subgrid)
		{
			NodeDataEntry nodeData = GridNodeManager.getInstance().getItem(node.getId().toString());
			// Nodes unknown to GridNodeManager are skipped, as are nodes with no strategy
			// attribute.
			if(nodeData!=null){
				
				GridDataStrategy strategy = node.getAttribute("grid.node.strategy");
				if(strategy!=null && !strategy.isHostLocked()){
					SearchUploadMapredJob job = new SearchUploadMapredJob(param);
					map.put(job, node);
				}
			}
		}
		return map;
	}

	/**
	 * @param results results of the upload jobs.
	 * @return the first non-empty result, or an empty array.
	 * @throws GridException
	 */
	@Override
	public byte[] reduce(List<GridJobResult> results) throws GridException{
		// Results are taken in list order; the first array with data wins and the rest are
		// dropped, so the answer never merges several nodes.
		for(GridJobResult result : results)
		{
			byte[] data = result.getData();
			if(data!=null && data.length>0) return data;
		}
		// An empty array, never null, comes back when no node returned data.
		return new byte[0];
	}
	
}
