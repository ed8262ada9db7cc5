package com.inet.config;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The keys of the configuration settings.
 */
@InternalApi
public enum ConfigKey {

    /**
     * The folder for the application data, for example the file persistence.
     */
    APP_DATA_PATH( "appDataPath", String.class, null ),

    /**
     * Whether the check of report locations is enabled.
     */
    REPOSITORY_ENABLED( "repositoryEnabled", Boolean.class, "false" ),

    /**
     * The allowed repository locations, separated by ';' or ','.
     */
    REPOSITORY( "repository", String.class, "" ),

    /**
     * Whether file locations are allowed.
     */
    FILELOCATION_ENABLED( "fileLocationEnabled", Boolean.class, "true" ),

    /**
     * Whether JNDI locations are allowed.
     */
    JNDILOCATION_ENABLED( "jndiLocationEnabled", Boolean.class, "true" ),

    /**
     * Whether locations on the local host are allowed.
     */
    LOCALHOST_ENABLED( "localhostEnabled", Boolean.class, "true" ),

    /**
     * Whether the system permissions are enabled.
     */
    SYSTEMPERMISSION_ENABLED( "systemPermissionEnabled", Boolean.class, "true" ),

    /**
     * The configured authentication services: a JSON list of their settings, each with the name of its
     * authentication provider under "provider". The guest account is enabled by a service of the provider "guest".
     * Default are the user accounts of the server.
     */
    AUTHENTICATION_SETTINGS( "authenticationSettings", String.class, "[{\"provider\":\"system\"}]" );

    /**
     * This is the name stored in the configuration, not the name of the enum constant.
     */
    private final String key;

    /**
     * ConfigValue converts only Boolean. Any other type gets the stored string unchanged.
     */
    private final Class<?> type;

    /**
     * Converted like a stored value. Null, as for APP_DATA_PATH, means ConfigValue.get returns
     * null when the setting is unset.
     */
    private final String defaultValue;

    /**
     * Create a key.
     *
     * @param key the name of the setting
     * @param type the type of the value, String or Boolean
     * @param defaultValue the value if the setting is not set
     */
    private ConfigKey( String key, Class<?> type, @Nullable String defaultValue ) {
        this.key = key;
        this.type = type;
        this.defaultValue = defaultValue;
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

    /**
     * Get the type of the value, String or Boolean.
     *
     * @return the type
     */
    @Nonnull
    public Class<?> getType() {
        return type;
    }

    /**
     * Get the value if the setting is not set.
     *
     * @return the default value
     */
    @Nullable
    public String getDefaultValue() {
        // A default that is not valid for the type makes ConfigValue.get throw, because the
        // default is converted without a further fallback.
        return defaultValue;
    }
}
