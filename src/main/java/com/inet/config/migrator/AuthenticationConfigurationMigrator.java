package com.inet.config.migrator;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.logging.LogManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Migrates the authentication settings of older configurations, see
 * {@link com.inet.config.ConfigurationManager#addConfigurationMigrator(AuthenticationConfigurationMigrator)}.
 * Older configurations enabled the guest account with the setting {@value #GUEST_ACCOUNT_ENABLED}; now it is the
 * authentication service of the provider "guest" in {@link ConfigKey#AUTHENTICATION_SETTINGS}.
 */
@InternalApi
public class AuthenticationConfigurationMigrator {

    /**
     * The setting of older configurations that enabled the guest account.
     */
    static final String GUEST_ACCOUNT_ENABLED = "guestAccountEnabled";

    /**
     * Migrate the settings of a configuration. The configuration manager calls it once for each configuration.
     *
     * @param configuration the configuration to migrate
     */
    public void migrate( @Nonnull Configuration configuration ) {
        String guestAccount = configuration.get( GUEST_ACCOUNT_ENABLED, null );
        // Without the old setting nothing is migrated and nothing is written.
        if( guestAccount == null ) {
            return;
        }
        // Only "true" in any case adds the guest service. Any other value, e.g. "yes", just
        // removes the old setting.
        if( Boolean.parseBoolean( guestAccount.trim() ) ) {
            ConfigKey key = ConfigKey.AUTHENTICATION_SETTINGS;
            Json json = new Json();
            try {
                // An unset setting falls back to the default, so the result becomes
                // [{"provider":"system"},{"provider":"guest"}].
                List<HashMap<String, String>> services = json.fromJson( configuration.get( key.getKey(), key.getDefaultValue() ),
                                                                         new JsonParameterizedType( ArrayList.class, new JsonParameterizedType( HashMap.class, String.class, String.class ) ) );
                // The guest service is added only if none exists, so repeated runs never duplicate
                // it.
                if( services.stream().noneMatch( settings -> "guest".equals( settings.get( "provider" ) ) ) ) {
                    HashMap<String, String> guest = new HashMap<>();
                    guest.put( "provider", "guest" );
                    services.add( guest );
                    configuration.put( key.getKey(), json.toJson( services ) );
                }
            } catch( JsonException e ) {
                // the services are not readable: nothing is changed
                LogManager.getConfigLogger().error( e );
                // The old setting is kept, but the configuration manager still marks this migrator
                // as run.
                return;
            }
        }
        // Removed only after the new setting was written, so a failure in between keeps the old
        // setting.
        configuration.put( GUEST_ACCOUNT_ENABLED, null );
    }
}
