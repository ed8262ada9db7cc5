package com.inet.config;

import com.inet.annotations.InternalApi;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * The information of a license as given by {@link com.inet.plugin.ApplicationDescription#validate(Map)}.
 */
@InternalApi
public class LicenseInfo {

    private final String displayName;

    private final String licensee;

    private final String error;

    private final Map<String, String> properties;

    /**
     * Create a new instance.
     *
     * @param displayName the display name of the license
     * @param licensee the licensee
     * @param error the error of the license
     * @param properties the properties of the license
     */
    public LicenseInfo( @Nullable String displayName, @Nullable String licensee, @Nullable String error, Map<String, String> properties ) {
        // None of the values is checked; the three strings may be null.
        this.displayName = displayName;
        this.licensee = licensee;
        this.error = error;
        // The map is kept as given, not copied, so later changes to it show through getProperties.
        this.properties = properties;
    }

    /**
     * Get the display name of the license.
     *
     * @return the display name
     */
    @Nullable
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Get the licensee.
     *
     * @return the licensee
     */
    @Nullable
    public String getLicensee() {
        return licensee;
    }

    /**
     * Get the error of the license.
     *
     * @return the error
     */
    @Nullable
    public String getError() {
        return error;
    }

    /**
     * Get the properties of the license.
     *
     * @return the properties
     */
    public Map<String, String> getProperties() {
        // Returns the stored map itself, so changes by a caller affect this instance.
        return properties;
    }
}
