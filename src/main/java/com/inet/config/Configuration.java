package com.inet.config;

import com.inet.annotations.InternalApi;

import javax.annotation.Nullable;

/**
 * A named set of configuration settings in a scope.
 */
@InternalApi
public interface Configuration {

    /**
     * The scope of the configurations of the current user, stored in the user preferences.
     */
    int SCOPE_USER = 1;

    /**
     * The scope of the configurations of the system, stored in the system preferences.
     */
    int SCOPE_SYSTEM = 2;

    /**
     * Get the value of a setting.
     *
     * @param key the name of the setting
     * @param defaultValue the value if the setting is not set
     * @return the value or the default value
     */
    @Nullable
    String get( String key, @Nullable String defaultValue );

    /**
     * Set the value of a setting and store it.
     *
     * @param key the name of the setting
     * @param value the value or null to remove the setting
     */
    void put( String key, @Nullable String value );

    /**
     * Get the name of this configuration.
     *
     * @return the name
     */
    String getName();

    /**
     * Get the scope of this configuration, see {@link ConfigurationManager#getScopeName(int)}.
     *
     * @return the scope
     */
    int getScope();
}
