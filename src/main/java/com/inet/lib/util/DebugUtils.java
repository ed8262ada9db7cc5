package com.inet.lib.util;

import com.inet.annotations.InternalApi;

/**
 * Holds the debug switch of the application.
 */
@InternalApi
public class DebugUtils {

    /**
     * True if the application runs in debug mode, set with the system property "debug".
     */
    public static final boolean DEBUG = Boolean.getBoolean( "debug" );
}
