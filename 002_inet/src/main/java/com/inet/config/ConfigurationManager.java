package com.inet.config;

import com.inet.annotations.InternalApi;
import com.inet.config.migrator.AuthenticationConfigurationMigrator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manages the configurations of the application and the current configuration.
 */
@InternalApi
public class ConfigurationManager {

    /**
     * True once the configuration manager has been initialized in this process.
     */
    public static boolean ISINIT;

    private static final ConfigurationManager INSTANCE = new ConfigurationManager();

    /**
     * The current configuration: scope user, name "Default", its settings are the system properties.
     */
    private final Configuration current = new Configuration() {

        @Override
        public String get( String key, String defaultValue ) {
            return System.getProperty( key, defaultValue );
        }

        @Override
        public String getName() {
            return "Default";
        }

        @Override
        public int getScope() {
            return 1;
        }
    };

    /**
     * Get the instance of the manager.
     *
     * @return the instance
     */
    @Nonnull
    public static ConfigurationManager getInstance() {
        return INSTANCE;
    }

    /**
     * Get the name of the configuration that the recovery server uses.
     *
     * @return the name in the format scope/name, or null if no recovery configuration is set
     */
    @Nullable
    public static String getRecoveryConfiguration() {
        // no recovery server is started, so no recovery configuration is set
        return null;
    }

    /**
     * Whether the application runs as help center.
     *
     * @return true in help center mode
     */
    public static boolean isHelpCenterMode() {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Whether the application runs as recovery server.
     *
     * @return true in recovery mode
     */
    public static boolean isRecoveryMode() {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Get the name of a scope.
     *
     * @param scope the scope, see {@link Configuration#getScope()}
     * @return the name of the scope
     */
    @Nonnull
    public static String getScopeName( int scope ) {
        switch( scope ) {
            case 1:
                return "User";
            case 2:
                return "System";
            default:
                return "Temporary";
        }
    }

    /**
     * Get a configuration.
     *
     * @param name the name in the format scope/name
     * @return the configuration
     */
    public Configuration get( @Nonnull String name ) {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Get the current configuration.
     *
     * @return the current configuration
     */
    @Nonnull
    public Configuration getCurrent() {
        return current;
    }

    /**
     * Add a migrator that updates the settings of the configurations.
     *
     * @param migrator the migrator
     */
    public void addConfigurationMigrator( @Nonnull AuthenticationConfigurationMigrator migrator ) {
        throw new UnsupportedOperationException( "pending" );
    }
}
