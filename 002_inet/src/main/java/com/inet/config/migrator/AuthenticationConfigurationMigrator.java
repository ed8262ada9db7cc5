package com.inet.config.migrator;

import com.inet.annotations.InternalApi;

/**
 * Migrates the authentication settings of older configurations, see
 * {@link com.inet.config.ConfigurationManager#addConfigurationMigrator(AuthenticationConfigurationMigrator)}.
 */
@InternalApi
public class AuthenticationConfigurationMigrator {
}
