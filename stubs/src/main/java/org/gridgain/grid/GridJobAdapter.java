/*
 * Stand-in for GridGain 2.x org.gridgain.grid.GridJobAdapter (GridGain 2.x is not served by any registry): only the
 * member the code calls.
 */
package org.gridgain.grid;

import java.io.Serializable;

/**
 * Base of the jobs.
 *
 * @param <G> the type of the job's argument
 */
public abstract class GridJobAdapter<G extends Serializable> implements GridJob {

    private static final long serialVersionUID = 1L;

    /**
     * A job without argument.
     */
    protected GridJobAdapter() {
    }
}
