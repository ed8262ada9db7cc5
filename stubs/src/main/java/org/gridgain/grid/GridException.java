/*
 * Stand-in for GridGain 2.x org.gridgain.grid.GridException (GridGain 2.x is not served by any registry): the
 * checked exception of the grid.
 */
package org.gridgain.grid;

/**
 * A failure of the grid or of a task.
 */
public class GridException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param msg the message
     * @param cause the cause
     */
    public GridException( String msg, Throwable cause ) {
        super( msg, cause );
    }
}
