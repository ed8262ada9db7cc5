package com.inet.classloader;

import com.inet.annotations.InternalApi;

import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helpers that load resources and resource bundles through a given class loader.
 */
@InternalApi
public class LoaderUtils {

    /**
     * Load a resource bundle.
     *
     * @param baseName the full name of the bundle
     * @param locale the requested locale
     * @param loader the class loader that loads the bundle
     * @return the bundle
     * @throws java.util.MissingResourceException if no bundle is found
     */
    @Nonnull
    public static ResourceBundle getBundle( @Nonnull String baseName, @Nonnull Locale locale, @Nonnull ClassLoader loader ) {
        // Falls back through the candidate locales and the default locale to the base bundle. It
        // throws only if none of them exists.
        return ResourceBundle.getBundle( baseName, locale, loader );
    }

    /**
     * Find a resource.
     *
     * @param name the path of the resource
     * @param loader the class loader that finds the resource
     * @return the URL of the resource or null if not found
     */
    @Nullable
    public static URL getResource( @Nonnull String name, @Nonnull ClassLoader loader ) {
        // The name is relative to the root of the loader, without a leading '/'. A missing
        // resource gives null, not an exception.
        return loader.getResource( name );
    }
}
