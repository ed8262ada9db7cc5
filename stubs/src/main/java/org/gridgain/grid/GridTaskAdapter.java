/*
 * Stand-in for GridGain 2.x org.gridgain.grid.GridTaskAdapter (GridGain 2.x is not served by any registry).
 */
package org.gridgain.grid;

/**
 * Base of the tasks.
 *
 * @param <T> the type of the task's argument
 * @param <R> the type of the task's result
 */
public abstract class GridTaskAdapter<T, R> implements GridTask<T, R> {

    private static final long serialVersionUID = 1L;
}
