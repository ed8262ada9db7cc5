/*
 * Stand-in for GridGain 2.x org.gridgain.grid.GridJobResult (GridGain 2.x is not served by any registry): only the
 * members the code calls.
 */
package org.gridgain.grid;

/**
 * The result of a job, handed to the task's reduce.
 */
public interface GridJobResult {

    /**
     * @param <T> the type of the data
     * @return what the job returned
     */
    <T> T getData();

    /**
     * @return the node that ran the job
     */
    GridNode getNode();
}
