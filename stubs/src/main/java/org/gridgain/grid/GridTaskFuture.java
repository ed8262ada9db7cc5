/*
 * Stand-in for GridGain 2.x org.gridgain.grid.GridTaskFuture (GridGain 2.x is not served by any registry): only get().
 */
package org.gridgain.grid;

/**
 * The result of a task run.
 *
 * @param <R> the type of the task's result
 */
public interface GridTaskFuture<R> {

    /**
     * @return the result of the task
     * @throws GridException if the task or one of its jobs failed
     */
    R get() throws GridException;
}
