package com.inet.lib.util;

import com.inet.annotations.InternalApi;
import com.inet.http.servlet.ClientLocale;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.text.Collator;
import java.util.concurrent.ExecutionException;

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
        // Collator.getInstance returns a new instance, so callers may change its strength without
        // affecting others.
        return Collator.getInstance( ClientLocale.getThreadLocale() );
    }

    /**
     * Get a message of an error that can be shown to the user.
     *
     * @param th the error
     * @return the message
     */
    @Nonnull
    public static String getUserFriendlyErrorMessage( @Nonnull Throwable th ) {
        // wrappers such as an InvocationTargetException have the message in their cause
        while( (th instanceof InvocationTargetException || th instanceof UndeclaredThrowableException || th instanceof ExecutionException) && th.getCause() != null ) {
            // The loop stops at a wrapper without a cause, which then gives its own message.
            th = th.getCause();
        }
        String message = th.getLocalizedMessage();
        if( isEmpty( message ) ) {
            // A null or empty message falls back to the simple class name, e.g.
            // "NullPointerException". An anonymous class gives an empty name.
            return th.getClass().getSimpleName();
        }
        return message;
    }
}
