/*
 * Stand-in for GridGain 2.x org.gridgain.grid.loaders.GridLoader (GridGain 2.x is not served by any registry).
 */
package org.gridgain.grid.loaders;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class that starts the grid inside a host.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface GridLoader {

    /**
     * @return what the loader is
     */
    String description();
}
