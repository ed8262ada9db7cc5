/*
 * Stand-in for GridGain 2.x org.gridgain.grid.GridNodeMetrics (GridGain 2.x is not served by any registry): only the
 * member the code calls.
 */
package org.gridgain.grid;

/**
 * The metrics of a node.
 */
public interface GridNodeMetrics {

    /**
     * @return the current CPU load of the node's machine, between 0 and 1
     */
    double getCurrentCpuLoad();
}
