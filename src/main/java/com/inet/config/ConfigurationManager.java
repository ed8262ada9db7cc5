package com.inet.config;

import com.inet.annotations.InternalApi;
import com.inet.config.migrator.AuthenticationConfigurationMigrator;
import com.inet.lib.util.PreferencesUtils;
import com.inet.logging.LogManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manages the configurations of the application and the current configuration. A configuration is a node of the
 * Java preferences below {@value #PREFERENCES_PATH}, in the system preferences for the scope "System" and in the
 * preferences of the user for the scope "User". The system property "clearreports.config" names the current
 * configuration, default is {@value #DEFAULT_CONFIGURATION}.
 */
@InternalApi
public class ConfigurationManager {

    /**
     * True once the configuration manager has been initialized in this process.
     */
    public static boolean ISINIT;

    /**
     * The name of the current configuration if the system property "clearreports.config" names no other.
     */
    public static final String DEFAULT_CONFIGURATION = "System/Default";

    /**
     * The node of the preferences whose children are the configurations.
     */
    public static final String PREFERENCES_PATH = "/com/inet/report/config/cc";

    /**
     * Created lazily by getInstance, under the class lock.
     */
    private static ConfigurationManager instance;

    /**
     * Keyed by the normalized "Scope/name": "system/Default" and "SYSTEM/Default" share one entry,
     * and any other prefix, e.g. "foo/x", becomes "User/x".
     */
    private final Map<String, Configuration> configurations = new ConcurrentHashMap<>();

    /**
     * Each migrator here runs on every configuration: the existing ones when it is added, later
     * ones when they are created.
     */
    private final List<AuthenticationConfigurationMigrator> migrators = new CopyOnWriteArrayList<>();

    /**
     * Create a manager, see {@link #getInstance()}.
     */
    ConfigurationManager() {
    }

    /**
     * Get the instance of the manager.
     *
     * @return the instance
     */
    @Nonnull
    public static synchronized ConfigurationManager getInstance() {
        if( instance == null ) {
            instance = new ConfigurationManager();
            // ISINIT turns true only on the first call to getInstance. An instance made through
            // the constructor alone leaves it false.
            ISINIT = true;
        }
        return instance;
    }

    /**
     * Get the name of the configuration that the recovery server uses, set with the system property
     * "recovery.config".
     *
     * @return the name in the format scope/name, or null if no recovery configuration is set
     */
    @Nullable
    public static String getRecoveryConfiguration() {
        return System.getProperty( "recovery.config" );
    }

    /**
     * Whether the application runs as help center, set with the system property "helpcenter".
     *
     * @return true in help center mode
     */
    public static boolean isHelpCenterMode() {
        // True only for the value "true" in any case. A missing property is false.
        return Boolean.getBoolean( "helpcenter" );
    }

    /**
     * Whether the application runs as recovery server, that is whether a recovery configuration is set.
     *
     * @return true in recovery mode
     */
    public static boolean isRecoveryMode() {
        // Any value, even an empty string, switches on recovery mode.
        return getRecoveryConfiguration() != null;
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
            case Configuration.SCOPE_USER:
                return "User";
            case Configuration.SCOPE_SYSTEM:
                return "System";
            default:
                throw new IllegalArgumentException( "Unknown scope: " + scope );
        }
    }

    /**
     * Get a configuration. The scope "System" (in any case) selects the system preferences, every other scope the
     * preferences of the user.
     *
     * @param name the name in the format scope/name
     * @return the configuration
     */
    public Configuration get( @Nonnull String name ) {
        int pos = name.indexOf( '/' );
        if( pos < 0 ) {
            // A name like "Default" is rejected. Only the first '/' splits, so "User/a/b" names
            // the configuration "a/b", a nested preferences node.
            throw new IllegalArgumentException( "The name of a configuration has the format scope/name: " + name );
        }
        int scope = name.substring( 0, pos ).equalsIgnoreCase( "System" ) ? Configuration.SCOPE_SYSTEM : Configuration.SCOPE_USER;
        String configName = name.substring( pos + 1 );
        String key = getScopeName( scope ) + '/' + configName;
        // The lock-free read serves existing configurations. The second read under the lock keeps
        // two threads from creating and migrating the same one twice.
        Configuration config = configurations.get( key );
        if( config == null ) {
            synchronized( this ) {
                config = configurations.get( key );
                if( config == null ) {
                    config = new PreferencesConfiguration( scope, configName );
                    for( AuthenticationConfigurationMigrator migrator : migrators ) {
                        migrate( config, migrator );
                    }
                    // Published only after all migrators ran, so no caller gets an unmigrated
                    // configuration.
                    configurations.put( key, config );
                }
            }
        }
        return config;
    }

    /**
     * Get the current configuration.
     *
     * @return the current configuration
     */
    @Nonnull
    public Configuration getCurrent() {
        // The property is read on every call, so changing it switches the current configuration.
        return get( System.getProperty( "clearreports.config", DEFAULT_CONFIGURATION ) );
    }

    /**
     * Add a migrator that updates the settings of the configurations. Each migrator runs once for each
     * configuration; the configuration notes that it has run.
     *
     * @param migrator the migrator
     */
    public synchronized void addConfigurationMigrator( @Nonnull AuthenticationConfigurationMigrator migrator ) {
        migrators.add( migrator );
        // This holds the same lock as creation in get, so a configuration created concurrently
        // gets the new migrator either from the list or from this loop.
        for( Configuration config : configurations.values() ) {
            migrate( config, migrator );
        }
    }

    /**
     * Run a migrator for a configuration if it has not run for it before.
     *
     * @param config the configuration
     * @param migrator the migrator
     */
    private static void migrate( @Nonnull Configuration config, @Nonnull AuthenticationConfigurationMigrator migrator ) {
        // The marker is per migrator class, so a subclass counts as its own migrator. It is stored
        // in the configuration, so it survives restarts.
        String doneKey = "migrated." + migrator.getClass().getName();
        if( config.get( doneKey, null ) == null ) {
            migrator.migrate( config );
            // Marked only after migrate returns; if it throws, no marker is set and it runs again
            // next time.
            config.put( doneKey, "true" );
        }
    }

    /**
     * A configuration that is stored in a node of the Java preferences.
     */
    private static class PreferencesConfiguration implements Configuration {

        private final int scope;

        private final String name;

        private final Preferences node;

        /**
         * Create the configuration.
         *
         * @param scope the scope
         * @param name the name
         */
        PreferencesConfiguration( int scope, String name ) {
            this.scope = scope;
            this.name = name;
            Preferences root = scope == SCOPE_SYSTEM ? PreferencesUtils.systemRoot() : PreferencesUtils.userRoot();
            // Nodes are created on first access. A name containing '/' selects a nested node.
            this.node = root.node( PREFERENCES_PATH ).node( name );
        }

        @Override
        public String get( String key, String defaultValue ) {
            return node.get( key, defaultValue );
        }

        @Override
        public void put( String key, String value ) {
            if( value == null ) {
                // Removing the key makes later reads return the caller's default.
                node.remove( key );
            } else {
                node.put( key, value );
            }
            try {
                // Each change is flushed at once. A failed write is only logged, and the value
                // then remains only in memory for this process.
                node.flush();
            } catch( BackingStoreException ex ) {
                LogManager.getConfigLogger().error( ex );
            }
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public int getScope() {
            return scope;
        }
    }
}
