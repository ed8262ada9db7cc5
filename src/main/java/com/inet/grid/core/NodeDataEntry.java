/*
 * Serializable per-node record holding an item count and an index, where the index starts at zero.
 */
package com.inet.grid.core;

import java.io.Serializable;

/**
 * Presents a entry of grid nodes
 */
public class NodeDataEntry implements Serializable {

	private static final long serialVersionUID = -7268379109086176955L;

	/**
	 * Set from the node's count when NAGridJbossLoader registers the node.
	 */
	private int countItem;
	
	private int index;
	
	public NodeDataEntry(int countItem) {
		this.countItem = countItem;
		index = 0;
	}
	
	public int getCountItem() {
		return countItem;
	}
	
	public void setCountItem(int countItem) {
		this.countItem = countItem;
	}
	
	public int getIndex() {
		return index;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}
}
