package com.inet.plugin.veto;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * Manages the registered {@link VetoPower} extensions and tells whether an action is currently vetoed.
 */
@InternalApi
public class VetoManager {

    /**
     * Get the instance of the veto manager.
     *
     * @return the instance
     */
    @Nonnull
    public static VetoManager getInstance() {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Check whether a veto is currently in force.
     *
     * @return true if a veto is currently in force
     */
    public boolean isCurrentlyVetoed() {
        throw new UnsupportedOperationException( "pending" );
    }
}
