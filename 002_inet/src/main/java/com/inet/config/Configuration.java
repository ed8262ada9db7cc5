package com.inet.config;

import com.inet.annotations.InternalApi;

import javax.annotation.Nullable;

/**
 * A named set of configuration settings in a scope.
 */
@InternalApi
public interface Configuration {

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
