package com.inet.grid.util;

import com.inet.grid.core.GridNodeManager;
import com.inet.grid.core.NodeDataEntry;
import com.inet.grid.node.job.GridDataStrategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.gridgain.grid.GridNode;

/**
 * Picks a target node from those registered in GridNodeManager, by CPU load or by stored item
 * count.
 */
public class ServiceUtil {

	/** Find most effective CPU  */
	private final static double CPU_WORKLOAD = 0.5; /** 50% */

	/**
	 * Find most effective CPU, that less than
	 * CPU_WORKLOAD or minimum CPU workload.
	 * @param nodes Nodes to filter
	 * @return Effective node or null
	 */
	public GridNode CPUEffective(List<GridNode> nodes){
		// Starts at 1, so a node is chosen by lowest load only if its load is below 1; if no node
		// qualifies, the result is null.
		double min = 1;
		GridNode ref = null;

		NodeDataEntry item;
		GridDataStrategy strategy;
		double currentCPU;

		for(GridNode node:nodes){
			item = GridNodeManager.getInstance().getItem(node.getId().toString());

			if(item==null) continue; /** skip not registered nodes */

			strategy  = node.getAttribute("grid.node.strategy");

			if(strategy==null || strategy.isHostLocked()) continue; /** skip locked nodes */

			/** Current workload */
			currentCPU = node.getMetrics().getCurrentCpuLoad();

			// The first node in list order with load below 0.5 wins at once, even if a later node
			// is less loaded.
			if(currentCPU<CPU_WORKLOAD){ /** execute on workload < 50% */
				ref = node;
				break;
			}

			if(min>currentCPU){
				min = currentCPU;
				ref = node;
			}
		}

		return ref;
	}

	/**
	 * Holds one candidate node together with its item count and CPU load, sampled once when the
	 * candidate is created.
	 */
	class NodeRef implements Comparable<NodeRef> {

		private GridNode node;
		private int dataItem;
		private double cpuWorkload;

		public NodeRef(GridNode node, int dataItem, double cpuWorkload) {
			this.node = node;
			this.dataItem = dataItem;
			this.cpuWorkload = cpuWorkload;
		}

		public int getDataItem() {
			return dataItem;
		}
		public void setDataItem(int dataItem) {
			this.dataItem = dataItem;
		}
		public double getCpuWorkload() {
			return cpuWorkload;
		}
		public void setCpuWorkload(double cpuWorkload) {
			this.cpuWorkload = cpuWorkload;
		}
		public GridNode getNode() {
			return node;
		}

		/**
		 * Orders by item count only, fewest first. Collections.sort is stable, so nodes with equal
		 * counts stay in their input order.
		 */
		public int compareTo(NodeRef ref) {
			if(ref.dataItem<this.dataItem) return 1;
			if(ref.dataItem>this.dataItem) return -1;
			return 0;
		}
	}

	/**
	 * Find node that minimum data items and less cpu workload.
	 * @param nodes Nodes to filter
	 * @return Effective node
	 */
	public GridNode getBestNode(List<GridNode> nodes){
		GridNode ref = null;

		List<NodeRef> list = new ArrayList<NodeRef>();

		NodeDataEntry item;
		GridDataStrategy strategy;
		int countItems;
		double currentCPU;

		for(GridNode node:nodes){

			item = GridNodeManager.getInstance().getItem(node.getId().toString());

			if(item==null) continue; /** skip not registered nodes */

			/** filter not allowed nodes */
			strategy  = node.getAttribute("grid.node.strategy");
			if(strategy==null || strategy.isSaveDisabled()) {
				continue; /** skip nodes with saving disabled */
			}

			/** Count of items and current CPU workload */
			countItems = item.getCountItem();
			currentCPU = node.getMetrics().getCurrentCpuLoad();

			list.add(new NodeRef(node,countItems,currentCPU));
		}

		// With no usable node the method returns null.
		if(!list.isEmpty()){
			/** Sort list by data items */
			Collections.sort(list);

			boolean find = false;
			double minWorkload = CPU_WORKLOAD;

			// The load limit starts at 0.5 and grows by 0.10 per pass while it is below 0.9. Each
			// pass picks the first node, by item count, whose load is under the limit.
			while(!find && minWorkload<0.9){  //repeat with a raised workload limit
				for(NodeRef nref:list){
					if(nref.getCpuWorkload()<minWorkload){
						ref = nref.getNode();
						find = true;
						/** After first find with minimum items is enough */
						break;
					}
				}
				minWorkload += 0.10;
			}

			// If every node is too busy, the node with the fewest items is used whatever its load.
			if(!find){ /** not found - get first node from sorted list */
				ref = list.get(0).getNode();
			}

		}

		return ref;
	}
}
