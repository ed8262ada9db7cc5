/*
 * Stand-in for GridGain 2.x org.gridgain.grid.logger.GridLogger (GridGain 2.x is not served by any registry): only
 * the member the code calls.
 */
package org.gridgain.grid.logger;

/**
 * The grid's logger.
 */
public interface GridLogger {

    /**
     * @param msg the message
     * @param e the cause
     */
    void error( String msg, Throwable e );
}
