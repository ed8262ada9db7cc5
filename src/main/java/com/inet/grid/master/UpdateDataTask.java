package com.inet.grid.master;

import com.inet.grid.core.GridNodeManager;
import com.inet.grid.core.NodeDataEntry;
import com.inet.grid.data.impl.UpdateParamDTO;
import com.inet.grid.node.job.GridDataStrategy;
import com.inet.grid.node.job.UpdateDataMapredJob;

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
 * Sends the update to known nodes whose strategy allows updates, optionally limited to the single
 * node named in the parameters.
 */
public class UpdateDataTask extends GridTaskAdapter<UpdateParamDTO, String>
{
	private static final long serialVersionUID = -256422122850726874L;

	@GridInstanceResource
	protected Grid grid = null;

	/**
	 * @param subgrid
	 *            nodes available for the task.
	 * @param param
	 *            update parameters; an optional node restricts the update to that node.
	 * @throws GridException .
	 * @return update jobs mapped to their nodes.
	 */
	public Map<? extends GridJob, GridNode> map(List<GridNode> subgrid, UpdateParamDTO param) throws GridException
	{
		Map<UpdateDataMapredJob, GridNode> map = new HashMap<UpdateDataMapredJob, GridNode>();
		for(GridNode node : subgrid){
			NodeDataEntry nodeData = GridNodeManager.getInstance().getItem(node.getId().toString());
			if(nodeData!=null){
				// A null node in the parameters means all nodes; otherwise only the node with that
				// id gets a job, and none if it is not in the subgrid.
				if(param.getNode()==null || node.getId().equals(param.getNode())){
					GridDataStrategy strategy = node.getAttribute("grid.node.strategy");
					// Here the check is isUpdateDisabled, not isHostLocked as in the upload and
					// transform tasks.
					if(strategy!=null && !strategy.isUpdateDisabled()) {
						UpdateDataMapredJob job = new UpdateDataMapredJob(param);
						map.put(job, node);
					}
				}
			}
		}
		return map;
	}

	/**
	 * @param results results of the update jobs.
	 * @return the first non-empty result, or an empty string.
	 * @throws GridException .
	 */
	@Override
	public String reduce(List<GridJobResult> results) throws GridException{
		for(GridJobResult result : results)
		{
			String strRes = result.getData();
			// The first non-empty string in result order is returned; an empty string comes back
			// when no node reported anything.
			if(strRes!=null && strRes.length()>0) return strRes;
		}
		return "";
	}
}
