/*
 * Describes the core application to the server. The version comes from the core version constant
 * and the application name is fixed. License validation performs no checks and simply wraps
 * selected license properties in a LicenseInfo. There is no default support address, the default
 * port is 80, and remote GUI information is built from the name and a bundled logo. The class
 * keeps no mutable state, and InetcoreServerPlugin registers it only when inetcore is the core
 * plugin id.
 */
package com.inet.plugin;

import com.inet.config.LicenseInfo;
import com.inet.config.ModulePriority;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.shared.utils.Version;

import java.util.Map;

/**
 * The {@code InetApplicationDescription} class implements the {@code ApplicationDescription}
 * interface.
 *
 */
public class InetApplicationDescription implements ApplicationDescription {

    /**
     * The core version.
     */
    private final Version version = new Version(ServerPlugin.CORE_VERSION);

    /**
     * {@inheritDoc}
     */
    @Override
    public Version getVersion() {
        return version;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getApplicationName() {
        return "Acme Suite";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LicenseInfo validate(Map<String, String> licenseProperties) {
        // A missing key gives null for that value; the full property map is passed along
        // unchanged.
        String displayname = licenseProperties.get("displayname");
        String licensee = licenseProperties.get("licensee");
        String error = licenseProperties.get("error");

        return new LicenseInfo(displayname, licensee, error, licenseProperties);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void appendTrialLicenseParameters(StringBuilder licenseURL, ConfigStructureSettings settings) {
        // Do not append anything
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDefaultSupportAddress() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getDefaultPort() {
        return 80;
    }

    @Override
    public RemoteGuiInformation getRemoteGuiInformation() {
        RemoteGuiInformation remoteGuiInfos = new RemoteGuiInformation(new ModulePriority(), getApplicationName());
        // The image is resolved relative to CoreSystemStructureProvider's package, and getResource
        // yields null if it is absent.
        remoteGuiInfos.setLogoURL(CoreSystemStructureProvider.class.getResource("company_info_48.png"));

        return remoteGuiInfos;
    }
}
