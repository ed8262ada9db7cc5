package com.inet.plugin.veto;

import com.inet.annotations.InternalApi;
import com.inet.plugin.ServerPluginManager;

import javax.annotation.Nonnull;

/**
 * Manages the registered {@link VetoPower} extensions and tells whether an action is currently vetoed.
 */
@InternalApi
public class VetoManager {

    private static final VetoManager INSTANCE = new VetoManager();

    /**
     * Get the instance of the veto manager.
     *
     * @return the instance
     */
    @Nonnull
    public static VetoManager getInstance() {
        return INSTANCE;
    }

    /**
     * Check whether a veto is currently in force.
     *
     * @return true if a veto is currently in force
     */
    public boolean isCurrentlyVetoed() {
        // The extensions are asked again on every call, so a new veto counts at once. The first
        // veto ends the loop, and no registered power means no veto.
        for( VetoPower power : ServerPluginManager.getInstance().get( VetoPower.class ) ) {
            if( power.isVetoed() ) {
                return true;
            }
        }
        return false;
    }
}
