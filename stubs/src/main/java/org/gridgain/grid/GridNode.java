/*
 * Stand-in for GridGain 2.x org.gridgain.grid.GridNode (GridGain 2.x is not served by any registry): only the
 * members the code calls.
 */
package org.gridgain.grid;

import java.io.Serializable;
import java.util.UUID;

/**
 * A node of the grid.
 */
public interface GridNode {

    /**
     * @return the id of the node
     */
    UUID getId();

    /**
     * @param name the name of the attribute
     * @param <T> the type of the attribute
     * @return the attribute of the node's configuration, or null
     */
    <T extends Serializable> T getAttribute( String name );

    /**
     * @return the metrics of the node
     */
    GridNodeMetrics getMetrics();
}
