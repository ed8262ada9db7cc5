package com.inet.classloader;

import com.inet.annotations.InternalApi;
import com.inet.http.servlet.ClientLocale;
import com.inet.logging.LogManager;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;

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
     * Get the translated message for a key, in the locale of the current thread.
     *
     * @param key the key of the message
     * @return the message
     */
    @Nonnull
    public String getMsg( @Nonnull String key ) {
        // Uses the locale of the current thread and no parameters, so the text is returned
        // unformatted.
        return getMsg( ClientLocale.getThreadLocale(), key );
    }

    /**
     * Get the translated message for a key in a locale, with the parameters filled in.
     *
     * @param locale the locale of the message
     * @param key the key of the message
     * @param params the values for the placeholders of the message, in the form of {@link MessageFormat}
     * @return the message, or the key if the bundle or the key is missing
     */
    @Nonnull
    public String getMsg( @Nonnull Locale locale, @Nonnull String key, Object... params ) {
        String msg;
        try {
            // A missing bundle and a missing key both throw MissingResourceException, which is
            // handled the same way.
            msg = LoaderUtils.getBundle( bundleName, locale, clazz.getClassLoader() ).getString( key );
        } catch( MissingResourceException ex ) {
            // a missing bundle or key gives the key itself
            LogManager.getConfigLogger().debug( "Missing translation '" + key + "' in " + bundleName );
            return key;
        }
        // Without parameters MessageFormat is skipped, so apostrophes and braces appear as
        // written. With parameters, a literal apostrophe must be doubled.
        if( params == null || params.length == 0 ) {
            return msg;
        }
        // The locale formats numbers in placeholders: for {0,number} with 1234.5, German gives
        // "1.234,5" and English "1,234.5".
        return new MessageFormat( msg, locale ).format( params );
    }
}
