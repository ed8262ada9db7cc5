package com.inet.plugin;

import com.inet.annotations.PublicApi;

/**
 * A ServerPlugin represents an extension that is loaded as plugin at runtime.<br>
 * <br>
 * <u>A server plugin has the following lifecycle:</u>
 * <ol>
 * <li>Created by the ServerPluginManager</li>
 * <li>Registration phase: The plugin can add some extension entry points to other plugins</li>
 * <li>Init phase: Configured values are loaded, required services and functionality can be loaded.</li>
 * <li>Usage phase: The plugin functionality can be accessed.</li>
 * <li>Restart phase: The plugin is reset and restarted</li>
 * <li>and back to: usage phase</li>
 * </ol>
 *
 */
@PublicApi
public interface ServerPlugin {

    /**
     * Current version.
     */
    String CORE_VERSION = "5.2";

    /**
     * This method will be called to add the help of this plugin.
     *
     * @param container the container to add the help providers
     */
    default void registerHelp( HelpProviderContainer container ) {
    }

    /**
     * This method will be called to add its extensions and other additions to the manager during the registration
     * phase.
     *
     * @param spm manager of all plugins
     */
    void registerExtension( ServerPluginManager spm );

    /**
     * This method will be called to initialize this plugin. Initialize means:
     * Configured values are loaded, required services and functionality can be loaded.
     *
     * @param spm manager of all plugins
     */
    void init( ServerPluginManager spm );

    /**
     * This method will be called to reset this plugin and to prepare it for a restart.
     */
    void reset();

    /**
     * This method will be called to restart this plugin.
     */
    void restart();

    /**
     * This method is called just before the plugin gets uninstalled.
     *
     * @param isFullUninstall true, if this is a full uninstall
     */
    default void uninstall(boolean isFullUninstall) {
    }

}
