package com.inet.plugin;

import com.inet.annotations.InternalApi;
import com.inet.config.LicenseInfo;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.shared.utils.Version;

import java.util.Map;

/**
 * Describes the application. Exactly one instance is registered at the {@link ServerPluginManager} by the core plugin.
 */
@InternalApi
public interface ApplicationDescription {

    /**
     * Get the version of the application.
     *
     * @return the version
     */
    Version getVersion();

    /**
     * Get the name of the application.
     *
     * @return the name
     */
    String getApplicationName();

    /**
     * Validate the properties of a license.
     *
     * @param licenseProperties the properties of the license
     * @return the information of the license
     */
    LicenseInfo validate( Map<String, String> licenseProperties );

    /**
     * Append the parameters for a trial license to the URL of the license request.
     *
     * @param licenseURL the URL to append to
     * @param settings the settings of the configuration
     */
    void appendTrialLicenseParameters( StringBuilder licenseURL, ConfigStructureSettings settings );

    /**
     * Get the default address of the support.
     *
     * @return the address or null
     */
    String getDefaultSupportAddress();

    /**
     * Get the default port of the server.
     *
     * @return the port
     */
    int getDefaultPort();

    /**
     * Get the information for the remote GUI.
     *
     * @return the information
     */
    RemoteGuiInformation getRemoteGuiInformation();
}
