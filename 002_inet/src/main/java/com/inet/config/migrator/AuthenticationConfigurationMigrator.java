package com.inet.config.migrator;

import com.inet.annotations.InternalApi;
import com.inet.config.Configuration;

import javax.annotation.Nonnull;

/**
 * Migrates the authentication settings of older configurations, see
 * {@link com.inet.config.ConfigurationManager#addConfigurationMigrator(AuthenticationConfigurationMigrator)}.
 */
@InternalApi
public class AuthenticationConfigurationMigrator {

    /**
     * Migrate the settings of a configuration. The configuration manager calls it once for each configuration.
     *
     * @param configuration the configuration to migrate
     */
    public void migrate( @Nonnull Configuration configuration ) {
        // the authentication settings of this version are read in the layout in which they are stored, there is no
        // older layout to convert
    }
}
