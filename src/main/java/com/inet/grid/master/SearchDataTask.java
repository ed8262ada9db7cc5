/*
 * Runs a paged search across grid nodes and merges the per-node hits into one page ordered by
 * score. map gives each node a 1-based index in the shared GridNodeManager the first time it sees
 * that node. When the request carries a token of index:start pairs, map sends jobs only to the
 * listed nodes, each starting at its own position. reduce merges the returned lists by descending
 * score and writes a new token of the same shape, so passing it back continues each node where
 * this page stopped.
 */
package com.inet.grid.master;

import com.inet.grid.core.GridNodeManager;
import com.inet.grid.core.NodeDataEntry;
import com.inet.grid.data.impl.SearchParamDTO;
import com.inet.grid.data.impl.SearchResultDTO;
import com.inet.grid.node.job.GridDataStrategy;
import com.inet.grid.node.job.SearchDataMapredJob;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.gridgain.grid.Grid;
import org.gridgain.grid.GridException;
import org.gridgain.grid.GridJob;
import org.gridgain.grid.GridJobResult;
import org.gridgain.grid.GridNode;
import org.gridgain.grid.GridTaskAdapter;
import org.gridgain.grid.resources.GridInstanceResource;

public class SearchDataTask extends GridTaskAdapter<SearchParamDTO, SearchResultDTO>
{
	private static final long serialVersionUID = 5612911414119971696L;

	@GridInstanceResource
	protected Grid grid = null;

	/**
	 * @param subgrid
	 *            nodes available for the task.
	 * @param param
	 *            search parameters; its token holds pairs of node index and start position.
	 * @throws GridException .
	 * @return search jobs mapped to their nodes.
	 */
	public Map<? extends GridJob, GridNode> map(List<GridNode> subgrid, SearchParamDTO param) throws GridException
	{
		Map<SearchDataMapredJob, GridNode> map = new HashMap<SearchDataMapredJob, GridNode>();
		// Maps node index to start position from the token; it stays empty without a token, and
		// then every searchable node gets the unchanged request.
		HashMap<Integer, Integer> hmToken = new HashMap<Integer, Integer>();
		String token = param.getToken();
		if(token!=null && token.trim().length()>0){
			String[] idToken = token.split(":");
			// Reads whole pairs only, so an odd trailing entry is ignored; "1:20:3:0" yields
			// {1=20, 3=0}.
			for(int i=0; i<idToken.length-1; i=i+2)
				hmToken.put(Integer.parseInt(idToken[i]), Integer.parseInt(idToken[i+1]));
		}
		int count = 0;
		for(GridNode node : subgrid)
		{
			NodeDataEntry nodeData = GridNodeManager.getInstance().getItem(node.getId().toString());
			// count is the node's 1-based position in subgrid; it becomes the stored index only
			// while that index is still 0, so an index once set stays fixed on later calls.
			count++;
			if(nodeData!=null && nodeData.getIndex()==0){
				nodeData.setIndex(count);
				GridNodeManager.getInstance().setItem(node.getId().toString(), nodeData);
			}
			if(nodeData!=null){
				// skip nodes whose strategy disables search
				GridDataStrategy strategy = node.getAttribute("grid.node.strategy");
				if(strategy!=null && !strategy.isSearchDisabled()) {
					if(hmToken.size()==0)
					{
						SearchDataMapredJob job = new SearchDataMapredJob(param);
						map.put(job, node);
					}
					else
					{
						// Each node gets its own copy so its start position can differ without
						// changing the shared param.
						SearchParamDTO nodeParam = new SearchParamDTO(param.getApplication(), param.getLanguage(), param.getContent(), param.getMoresearch(), param.getToken(), param.getStartAt(), param.getMaxResult());
						// With a token, nodes whose index is absent from it get no job.
						if(hmToken.containsKey(nodeData.getIndex())) {
							nodeParam.setStartAt(hmToken.get(nodeData.getIndex()));
							SearchDataMapredJob job = new SearchDataMapredJob(nodeParam);
							map.put(job, node);
						}
					}
				}
			}
		}
		return map;
	}

	/**
	 * Merges the node results by descending score.
	 * @param results results of the search jobs.
	 * @return merged result with the token for the next page.
	 * @throws GridException
	 */
	@Override
	public SearchResultDTO reduce(List<GridJobResult> results) throws GridException{
		List<Candidate> lstCandi = new ArrayList<Candidate>();
		List<SearchResultDTO> lstSearchResDTO = new ArrayList<SearchResultDTO>();
		int allResult = 0;
		int maxTestResult = 0;
		for(GridJobResult result : results)
		{
			SearchResultDTO searchDto = result.getData();
			// Results with nothing to merge get no candidate, so they also drop out of the next
			// token.
			if(searchDto==null || searchDto.getMaxResult()<=0 || searchDto.getLstResult().size()<=0)
				continue;
			// allResult sums each node's reported total, while maxTestResult makes the merged page
			// as long as the longest single list.
			allResult = allResult + searchDto.getMaxResult();
			maxTestResult = Math.max(searchDto.getLstResult().size(), maxTestResult);
			lstSearchResDTO.add(searchDto);
			// nodeIndex is the result's position in lstSearchResDTO; the cursor starts at item 0
			// with that item's score.
			lstCandi.add(new Candidate(result.getNode().getId(), searchDto.getStartAt(), searchDto.getLstResult().get(0).getScore(), 0, lstSearchResDTO.size()-1));
		}
		SearchResultDTO lstSRDTO_result = new SearchResultDTO();
		lstSRDTO_result.setMaxResult(allResult);
		
		// Each round takes the candidate with the highest current score, appends its item and
		// advances it. An exhausted candidate gets score -1, so it loses to any candidate whose
		// next score is above -1. With no usable results the loop does not run, so Collections.max
		// never sees an empty list.
		for(int i=0; i<maxTestResult; i++){
			Candidate best = Collections.max(lstCandi);
			int nodeIndex = best.getNodeIndex();
			if(lstSearchResDTO.get(nodeIndex).getLstResult().size()>best.getIndex())
				lstSRDTO_result.getLstResult().add(lstSearchResDTO.get(nodeIndex).getLstResult().get(best.getIndex()));
			best.setIndex(best.getIndex()+1);
			if(lstSearchResDTO.get(nodeIndex).getLstResult().size()>best.getIndex())
				best.setScore(lstSearchResDTO.get(nodeIndex).getLstResult().get(best.getIndex()).getScore());
			else
				best.setScore(-1);
		}
		// Each entry is the node's stored index and startAt plus the items taken; a node with
		// index 2 and startAt 10 that supplied 3 items yields "2:13".
		String keySerial = "";
		for(Candidate cand : lstCandi)
		{
				NodeDataEntry nodeData = GridNodeManager.getInstance().getItem(cand.getNodeID().toString());
				if(keySerial.length()>0)
					keySerial = keySerial + ":" + nodeData.getIndex() + ":" + (cand.getStartAt() + cand.getIndex());
				else
					keySerial = keySerial + nodeData.getIndex() + ":" + (cand.getStartAt() + cand.getIndex());
		}
		lstSRDTO_result.setKeySerial(keySerial);
		return lstSRDTO_result;
	}
	
	/**
	 * Cursor into one node's result list, ordered only by the score of its next item.
	 */
	class Candidate implements Comparable<Candidate>
	{
		private UUID nodeID;
		private int startAt;
		private double score;
		private int index;
		private int nodeIndex;
		public Candidate(UUID nodeID, int startAt, double score, int index, int nodeIndex){
			this.nodeID = nodeID;
			this.startAt = startAt;
			this.score = score;
			this.index = index;
			this.nodeIndex = nodeIndex;
		}
		public int getStartAt() {
			return startAt;
		}
		public void setStartAt(int startAt) {
			this.startAt = startAt;
		}
		public double getScore() {
			return score;
		}
		public void setScore(double score) {
			this.score = score;
		}
		public int getIndex() {
			return index;
		}
		public void setIndex(int index) {
			this.index = index;
		}
		public int getNodeIndex() {
			return nodeIndex;
		}
		public void setNodeIndex(int nodeIndex) {
			this.nodeIndex = nodeIndex;
		}
		public UUID getNodeID() {
			return nodeID;
		}
		public void setNodeID(UUID nodeID) {
			this.nodeID = nodeID;
		}
		/**
		 * Hash and equality use nodeIndex, which is unique per candidate because it is a list
		 * position.
		 */
		@Override
		public int hashCode() {
			return nodeIndex;
		}
		@Override
		public boolean equals(Object o) {
			if (o == null) return false;
			if ((o instanceof Candidate)) {
				return ((Candidate)o).nodeIndex == this.nodeIndex;
			}
			return false;
		}
		public int compareTo(Candidate o) {
			if (this.score > o.score) {
				return 1;
			}
			if (this.score < o.score) {
				return -1;
			}
			return 0;
		}
	}
}
