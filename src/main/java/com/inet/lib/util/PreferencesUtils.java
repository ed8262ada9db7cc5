package com.inet.lib.util;

import com.inet.annotations.InternalApi;

import java.util.prefs.Preferences;

import javax.annotation.Nonnull;

/**
 * Access to the root nodes of the Java preferences.
 */
@InternalApi
public class PreferencesUtils {

    /**
     * Get the root node of the system preferences.
     *
     * @return the root node
     */
    @Nonnull
    public static Preferences systemRoot() {
        // The system tree is shared by all users of the machine. Writing to it can need more
        // rights than the user tree.
        return Preferences.systemRoot();
    }

    /**
     * Get the root node of the preferences of the current user.
     *
     * @return the root node
     */
    @Nonnull
    public static Preferences userRoot() {
        // Each operating system user has a separate tree.
        return Preferences.userRoot();
    }
}
