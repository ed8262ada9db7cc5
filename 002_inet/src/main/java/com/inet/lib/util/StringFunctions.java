package com.inet.lib.util;

import com.inet.annotations.InternalApi;

import java.text.Collator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helpers for strings.
 */
@InternalApi
public class StringFunctions {

    /**
     * Check if a string is null or empty.
     *
     * @param str the string
     * @return true if null or empty
     */
    public static boolean isEmpty( @Nullable String str ) {
        return str == null || str.isEmpty();
    }

    /**
     * Get the collator to sort strings for the user.
     *
     * @return the collator
     */
    @Nonnull
    public static Collator getCollator() {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Get a message of an error that can be shown to the user.
     *
     * @param th the error
     * @return the message
     */
    @Nonnull
    public static String getUserFriendlyErrorMessage( @Nonnull Throwable th ) {
        throw new UnsupportedOperationException( "pending" );
    }
}
