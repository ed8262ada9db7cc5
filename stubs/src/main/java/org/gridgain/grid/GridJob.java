/*
 * Stand-in for GridGain 2.x org.gridgain.grid.GridJob (GridGain 2.x is not served by any registry): only the member
 * the code calls.
 */
package org.gridgain.grid;

import java.io.Serializable;

/**
 * A job that a task maps to a node.
 */
public interface GridJob extends Serializable {

    /**
     * Runs the job on the node it was mapped to.
     *
     * @return the result of the job
     * @throws GridException if the job fails
     */
    Serializable execute() throws GridException;
}
