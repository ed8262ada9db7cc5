package com.inet.classloader;

import com.inet.annotations.InternalApi;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Gives access to the translated messages of a resource bundle, in the locale of the current
 * thread.
 */
@InternalApi
public class I18nMessages {

    private final String   bundleName;

    private final Class<?> clazz;

    /**
     * Creates the messages for a bundle.
     *
     * @param bundleName the full name of the resource bundle, e.g. "com.inet.http.i18n.Http"
     * @param clazz a class whose class loader loads the bundle
     */
    public I18nMessages( @Nonnull String bundleName, @Nonnull Class<?> clazz ) {
        this.bundleName = bundleName;
        this.clazz = clazz;
    }

    /**
     * Get the translated message for a key.
     *
     * @param key the key of the message
     * @return the message
     */
    @Nonnull
    public String getMsg( @Nonnull String key ) {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Get the translated message for a key in a locale, with the parameters filled in.
     *
     * @param locale the locale of the message
     * @param key the key of the message
     * @param params the values for the placeholders of the message
     * @return the message
     */
    @Nonnull
    public String getMsg( @Nonnull Locale locale, @Nonnull String key, Object... params ) {
        throw new UnsupportedOperationException( "pending" );
    }
}
