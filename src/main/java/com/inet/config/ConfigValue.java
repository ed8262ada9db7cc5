package com.inet.config;

import com.inet.annotations.InternalApi;
import com.inet.logging.LogManager;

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
     * Get the current value of the setting from the current configuration. A value that is not set or not valid
     * gives the default value of the key.
     *
     * @return the value
     */
    public T get() {
        // Read from the current configuration on every call, so a changed value or a switched
        // configuration shows at once.
        String strValue = ConfigurationManager.getInstance().getCurrent().get( key.getKey(), key.getDefaultValue() );
        if( strValue != null ) {
            try {
                return convert( strValue );
            } catch( IllegalArgumentException ex ) {
                LogManager.getConfigLogger().warn( "Invalid value '" + strValue + "' for " + key.getKey() + ": " + ex.getMessage() );
                // Falls back to the default only once. An invalid default throws from the
                // conversion below.
                strValue = key.getDefaultValue();
            }
        }
        // Null only when both the setting and the default are unset.
        return strValue == null ? null : convert( strValue );
    }

    /**
     * Convert the string value of the setting to the type of the value.
     *
     * @param strValue the string value
     * @return the converted value
     * @throws IllegalArgumentException if the string is not a valid value
     */
    @SuppressWarnings( "unchecked" )
    protected T convert( @Nonnull String strValue ) throws IllegalArgumentException {
        if( key.getType() == Boolean.class ) {
            // Accepts "true" and "false" in any case with surrounding blanks, e.g. " TRUE ".
            // Values like "yes" or "1" are invalid and give the default.
            switch( strValue.trim().toLowerCase() ) {
                case "true":
                    return (T)Boolean.TRUE;
                case "false":
                    return (T)Boolean.FALSE;
                default:
                    throw new IllegalArgumentException( "not a boolean" );
            }
        }
        return (T)strValue;
    }
}
