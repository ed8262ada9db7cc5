/*
 * Tests the configurations that ConfigurationManager keeps in the Java user preferences. The
 * system property "clearreports.config" selects the current configuration as "scope/name". A
 * ConfigValue reads one ConfigKey from the current configuration, and the tests expect that read
 * to reflect later puts and to give the key's default when the value is missing or invalid. The
 * last test checks that a registered migrator runs only once per configuration, even across a new
 * manager instance.
 */
package com.inet.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.inet.config.migrator.AuthenticationConfigurationMigrator;

import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Configurations in the Java preferences, the values read through {@link ConfigValue} and the migrators.
 */
public class ConfigurationManagerTest {

    /**
     * The preferences node under PREFERENCES_PATH that all tests here write to.
     */
    private static final String NAME = "inet-test";

    /**
     * Runs both before and after each test, so every test starts without the property and with an
     * empty node, and leaves nothing behind; clear() removes the keys but keeps the node itself.
     */
    @BeforeEach
    @AfterEach
    public void clearTestConfiguration() throws Exception {
        System.clearProperty( "clearreports.config" );
        Preferences.userRoot().node( ConfigurationManager.PREFERENCES_PATH ).node( NAME ).clear();
    }

    @Test
    public void valuesAreStoredInThePreferencesAndReadersSeeChanges() throws Exception {
        System.setProperty( "clearreports.config", "User/" + NAME );
        // Created before the value is changed; the assertion at the next put shows it does not
        // cache the first value.
        ConfigValue<Boolean> enabled = new ConfigValue<>( ConfigKey.SYSTEMPERMISSION_ENABLED );
        Configuration current = ConfigurationManager.getInstance().getCurrent();
        assertEquals( NAME, current.getName() );
        assertEquals( "User", ConfigurationManager.getScopeName( current.getScope() ) );
        // The node is empty, so this is the default of SYSTEMPERMISSION_ENABLED.
        assertEquals( Boolean.TRUE, enabled.get() );
        current.put( ConfigKey.SYSTEMPERMISSION_ENABLED.getKey(), "false" );
        assertEquals( Boolean.FALSE, enabled.get() );
        // as after a restart, and in the node that ProcessStarter reads
        assertEquals( "false", new ConfigurationManager().get( "User/" + NAME ).get( "systemPermissionEnabled", null ) );
        // The raw preferences node at PREFERENCES_PATH + "/" + NAME holds the same key that was
        // put.
        assertEquals( "false", Preferences.userRoot().node( ConfigurationManager.PREFERENCES_PATH + "/" + NAME ).get( "systemPermissionEnabled", null ) );
    }

    @Test
    public void missingOrInvalidSettingsGiveTheDefault() {
        System.setProperty( "clearreports.config", "User/" + NAME );
        Configuration current = ConfigurationManager.getInstance().getCurrent();
        // APP_DATA_PATH has no value and gives null as its default.
        assertNull( new ConfigValue<String>( ConfigKey.APP_DATA_PATH ).get() );
        current.put( ConfigKey.REPOSITORY_ENABLED.getKey(), "true" );
        assertEquals( Boolean.TRUE, new ConfigValue<Boolean>( ConfigKey.REPOSITORY_ENABLED ).get() );
        current.put( ConfigKey.REPOSITORY_ENABLED.getKey(), "maybe" );
        // "maybe" is not a boolean, so the default false is returned instead of an error.
        assertEquals( Boolean.FALSE, new ConfigValue<Boolean>( ConfigKey.REPOSITORY_ENABLED ).get() );
        current.put( ConfigKey.REPOSITORY_ENABLED.getKey(), null );
        // Putting null leaves the key without a value, which again gives the default.
        assertEquals( Boolean.FALSE, new ConfigValue<Boolean>( ConfigKey.REPOSITORY_ENABLED ).get() );
        // A name without a "scope/" prefix is rejected.
        assertThrows( IllegalArgumentException.class, () -> ConfigurationManager.getInstance().get( "nameWithoutScope" ) );
        // The lower-case scope resolves to the same configuration object as "User", so the scope
        // name is matched without regard to case.
        assertSame( current, ConfigurationManager.getInstance().get( "user/" + NAME ) );
    }

    @Test
    public void aMigratorRunsOnceForEachConfiguration() {
        // A one-element array, so the local class can count through a captured variable that
        // itself stays effectively final.
        int[] runs = new int[1];
        class CountingMigrator extends AuthenticationConfigurationMigrator {
            @Override
            public void migrate( Configuration configuration ) {
                runs[0]++;
            }
        }
        ConfigurationManager manager = new ConfigurationManager();
        // The configuration is loaded here before any migrator is registered.
        manager.get( "User/" + NAME );
        manager.addConfigurationMigrator( new CountingMigrator() );
        manager.get( "User/" + NAME );
        // Registering the migrator ran it on the already loaded configuration, and the second get
        // did not run it again, so the count is 1.
        assertEquals( 1, runs[0] );
        // after a restart
        manager = new ConfigurationManager();
        // A fresh manager with a fresh migrator instance; the count staying at 1 shows that the
        // finished migration is remembered with the configuration and not in the manager.
        manager.addConfigurationMigrator( new CountingMigrator() );
        manager.get( "User/" + NAME );
        assertEquals( 1, runs[0] );
    }
}
