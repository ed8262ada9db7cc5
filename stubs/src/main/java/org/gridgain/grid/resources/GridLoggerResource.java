/*
 * Stand-in for GridGain 2.x org.gridgain.grid.resources.GridLoggerResource (GridGain 2.x is not served by any
 * registry).
 */
package org.gridgain.grid.resources;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a task or job that is given the grid's logger.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.FIELD )
public @interface GridLoggerResource {
}
