package com.inet.grid.master;

import com.inet.grid.core.GridNodeManager;
import com.inet.grid.core.NodeDataEntry;
import com.inet.grid.data.ContentDTO;
import com.inet.grid.data.impl.QueryParamDTO;
import com.inet.grid.node.job.GridDataStrategy;
import com.inet.grid.node.job.TransformDataMapredJob;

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
 * Runs the transform on every known node whose host is not locked and keeps the first non-empty
 * content.
 */
public class TransformDataTask extends GridTaskAdapter<QueryParamDTO, ContentDTO>
{
	private static final long serialVersionUID = -3850691145681080428L;
	@GridInstanceResource
	protected Grid grid = null;

	/**
	 * @param subgrid
	 *            nodes available for the task.
	 * @param param
	 *            query parameters.
	 * @throws GridException .
	 * @return transform jobs mapped to their nodes.
	 */
	public Map<? extends GridJob, GridNode> map(List<GridNode> subgrid, QueryParamDTO param) throws GridException
	{
		Map<TransformDataMapredJob, GridNode> map = new HashMap<TransformDataMapredJob, GridNode>();

		for(GridNode node : subgrid)
		{
			NodeDataEntry nodeData = GridNodeManager.getInstance().getItem(node.getId().toString());
			// A node needs both an entry in GridNodeManager and a strategy attribute to take part;
			// missing either skips it silently.
			if(nodeData!=null){
				GridDataStrategy strategy = node.getAttribute("grid.node.strategy");
				if(strategy!=null && !strategy.isHostLocked()) {
					TransformDataMapredJob job = new TransformDataMapredJob(param);
					map.put(job, node);
				}
			}
		}
		return map;
	}

	/**
	 * @param results results of the transform jobs.
	 * @return the first non-empty content, or an empty one.
	 * @throws GridException
	 */
	@Override
	public ContentDTO reduce(List<GridJobResult> results) throws GridException
	{
		for(GridJobResult result : results)
		{
			ContentDTO content = result.getData();
			// Only the first non-empty content is returned in result order; later results are
			// discarded even when non-empty.
			if(content!=null && !content.isEmpty()) return content;
		}
		// A new empty ContentDTO is returned rather than null, so callers need no null check.
		return new ContentDTO();
	}
	
}
