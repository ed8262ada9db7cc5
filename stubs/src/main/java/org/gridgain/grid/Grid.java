/*
 * Stand-in for GridGain 2.x org.gridgain.grid.Grid (GridGain 2.x is not served by any registry): only the members
 * the code calls.
 */
package org.gridgain.grid;

import java.util.UUID;

/**
 * A started grid, seen from its local node.
 */
public interface Grid {

    /**
     * @return the node of this process
     */
    GridNode getLocalNode();

    /**
     * @param nodeId the id of a node
     * @return the node, or null if it is not in the grid
     */
    GridNode getNode( UUID nodeId );

    /**
     * Runs a task over the nodes of the grid.
     *
     * @param task the task
     * @param arg the task's argument
     * @param <T> the type of the task's argument
     * @param <R> the type of the task's result
     * @return the result of the run
     */
    <T, R> GridTaskFuture<R> execute( GridTask<T, R> task, T arg );
}
