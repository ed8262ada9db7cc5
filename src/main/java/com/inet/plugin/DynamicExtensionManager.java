package com.inet.plugin;

import com.inet.annotations.InternalApi;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Gives the extensions of a type that are currently registered, also those of plugins that were loaded or unloaded
 * at runtime.
 */
@InternalApi
public class DynamicExtensionManager {

    /**
     * Holds no state; every call goes through the plugin manager.
     */
    private static final DynamicExtensionManager INSTANCE = new DynamicExtensionManager();

    /**
     * Get the instance of the manager.
     *
     * @return the instance
     */
    @Nonnull
    public static DynamicExtensionManager getInstance() {
        return INSTANCE;
    }

    /**
     * Get the current extensions of a type.
     *
     * @param <T> the type of the extensions
     * @param type the class of the extensions
     * @return a new modifiable list of the extensions
     */
    @Nonnull
    public <T> List<T> get( @Nonnull Class<T> type ) {
        // The plugin manager is asked on every call, so the list reflects the registrations at the
        // time of the call.
        return ServerPluginManager.getInstance().get( type );
    }
}
