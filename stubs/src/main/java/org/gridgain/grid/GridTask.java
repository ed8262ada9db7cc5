/*
 * Stand-in for GridGain 2.x org.gridgain.grid.GridTask (GridGain 2.x is not served by any registry): map and reduce.
 */
package org.gridgain.grid;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A task: it maps jobs to nodes and reduces their results.
 *
 * @param <T> the type of the task's argument
 * @param <R> the type of the task's result
 */
public interface GridTask<T, R> extends Serializable {

    /**
     * @param subgrid the nodes of the grid
     * @param arg the task's argument
     * @return the jobs and the node each runs on
     * @throws GridException if the task can not map
     */
    Map<? extends GridJob, GridNode> map( List<GridNode> subgrid, T arg ) throws GridException;

    /**
     * @param results the results of the jobs
     * @return the result of the task
     * @throws GridException if the task can not reduce
     */
    R reduce( List<GridJobResult> results ) throws GridException;
}
