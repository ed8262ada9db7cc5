package com.inet.plugin.veto;

import com.inet.annotations.InternalApi;

/**
 * A power that can veto actions of the server, for example while a search index is rebuilt. Instances are registered
 * as extensions at the {@link com.inet.plugin.ServerPluginManager} and consulted by the {@link VetoManager}.
 */
@InternalApi
public abstract class VetoPower {

    /**
     * Check whether this power currently vetoes.
     *
     * @return true while the veto is in force
     */
    public abstract boolean isVetoed();
}
