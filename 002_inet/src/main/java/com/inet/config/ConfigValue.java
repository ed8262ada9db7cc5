package com.inet.config;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * The current value of a configuration setting, converted to the type of the value.
 *
 * @param <T> the type of the value
 */
@InternalApi
public class ConfigValue<T> {

    private final ConfigKey key;

    /**
     * Create a new instance.
     *
     * @param key the key of the setting
     */
    public ConfigValue( @Nonnull ConfigKey key ) {
        this.key = key;
    }

    /**
     * Get the current value of the setting.
     *
     * @return the value
     */
    public T get() {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Convert the string value of the setting to the type of the value.
     *
     * @param strValue the string value
     * @return the converted value
     * @throws IllegalArgumentException if the string is not a valid value
     */
    protected T convert( @Nonnull String strValue ) throws IllegalArgumentException {
        throw new UnsupportedOperationException( "pending" );
    }
}
