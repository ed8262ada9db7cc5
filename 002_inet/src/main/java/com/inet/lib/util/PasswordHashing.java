package com.inet.lib.util;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * Hashing of passwords and other secrets.
 */
@InternalApi
public class PasswordHashing {

    /**
     * Check if a password matches a stored hash.
     *
     * @param hash the stored hash
     * @param password the password to check
     * @return true if the password matches
     */
    public static boolean isMatching( String hash, @Nonnull char[] password ) {
        throw new UnsupportedOperationException( "pending" );
    }
}
