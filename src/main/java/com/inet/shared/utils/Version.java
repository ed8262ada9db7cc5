package com.inet.shared.utils;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * A version number such as "5.2".
 */
@InternalApi
public class Version {

    private final String version;

    /**
     * Creates a version.
     *
     * @param version the version string, e.g. "5.2"
     */
    public Version( @Nonnull String version ) {
        // Stored unparsed and unchecked, so toString returns exactly the string passed to the
        // constructor.
        this.version = version;
    }

    /**
     * Returns the version string.
     *
     * @return the version, e.g. "5.2"
     */
    @Override
    public String toString() {
        return version;
    }
}
