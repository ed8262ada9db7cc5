/*
 * Checks that AuthenticationConfigurationMigrator turns the old "guestAccountEnabled" key into a
 * "guest" entry in the JSON authentication settings when a configuration is first loaded.
 * Afterwards LoginManager reports the guest account and lists both providers. Changes the
 * administrator makes later must survive a second registration of the migrator.
 */
package com.inet.config.migrator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.authentication.base.LoginManager;
import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.process.TestServer;

import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The migration of the guest account setting of older configurations into the authentication services.
 */
public class AuthenticationConfigurationMigratorTest {

    /**
     * The preferences node used only by this test, removed afterwards.
     */
    private static final String NAME = "inet-migrate";

    @AfterEach
    public void clearTestConfiguration() throws Exception {
        System.clearProperty( "clearreports.config" );
        // removeNode deletes the node with its keys, so the next run starts with a configuration
        // that has never been migrated.
        Preferences.userRoot().node( ConfigurationManager.PREFERENCES_PATH ).node( NAME ).removeNode();
    }

    @Test
    public void theGuestAccountSettingMigratesOnce() throws Exception {
        TestServer.port(); // the core plugin with its authentication providers and the migrator
        // The old key is written straight into the preferences before the configuration is loaded,
        // so the migrator finds it on the first load.
        Preferences.userRoot().node( ConfigurationManager.PREFERENCES_PATH ).node( NAME ).put( "guestAccountEnabled", "true" );
        System.setProperty( "clearreports.config", "User/" + NAME );
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        // The migration removes the old key.
        assertNull( config.get( "guestAccountEnabled", null ) );
        // The guest provider is appended after the system provider in the authentication settings.
        assertEquals( "[{\"provider\":\"system\"},{\"provider\":\"guest\"}]", config.get( ConfigKey.AUTHENTICATION_SETTINGS.getKey(), null ) );
        assertTrue( LoginManager.isGuestAccount() );
        // The providers are listed by name in the order of the settings.
        assertEquals( "[system, guest]", LoginManager.getAllAuthenticationDescriptions().stream().map( d -> d.getName() ).toList().toString() );

        // the administrator disables the guest account again; the migrator does not run a second time
        config.put( ConfigKey.AUTHENTICATION_SETTINGS.getKey(), "[{\"provider\":\"system\"}]" );
        // The old key is restored so that a second migration, if it ran, would add the guest
        // provider again.
        config.put( "guestAccountEnabled", "true" );
        ConfigurationManager.getInstance().addConfigurationMigrator( new AuthenticationConfigurationMigrator() );
        // The guest account stays disabled, so the new migrator instance left this configuration
        // alone.
        assertFalse( LoginManager.isGuestAccount() );
    }
}
