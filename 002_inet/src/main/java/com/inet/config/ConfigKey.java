package com.inet.config;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * The keys of the configuration settings.
 */
@InternalApi
public enum ConfigKey {

    /**
     * The folder for the application data, for example the file persistence.
     */
    APP_DATA_PATH( "appDataPath" ),

    /**
     * Whether the check of report locations is enabled.
     */
    REPOSITORY_ENABLED( "repositoryEnabled" ),

    /**
     * The allowed repository locations, separated by ';' or ','.
     */
    REPOSITORY( "repository" ),

    /**
     * Whether file locations are allowed.
     */
    FILELOCATION_ENABLED( "fileLocationEnabled" ),

    /**
     * Whether JNDI locations are allowed.
     */
    JNDILOCATION_ENABLED( "jndiLocationEnabled" ),

    /**
     * Whether locations on the local host are allowed.
     */
    LOCALHOST_ENABLED( "localhostEnabled" ),

    /**
     * Whether the system permissions are enabled.
     */
    SYSTEMPERMISSION_ENABLED( "systemPermissionEnabled" );

    private final String key;

    /**
     * Create a key.
     *
     * @param key the name of the setting
     */
    private ConfigKey( String key ) {
        this.key = key;
    }

    /**
     * Get the name of the setting.
     *
     * @return the name
     */
    @Nonnull
    public String getKey() {
        return key;
    }
}
