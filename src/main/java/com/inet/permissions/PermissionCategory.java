package com.inet.permissions;

import com.inet.annotations.InternalApi;
import com.inet.classloader.LoaderUtils;
import com.inet.http.servlet.ClientLocale;

import java.util.MissingResourceException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A category that groups permissions.
 */
@InternalApi
public class PermissionCategory
{

    private final String   key;

    private final int      priority;

    private final String   bundleName;

    private final Class<?> bundleClass;

    /**
     * Create a category, see {@link Permission#createCategory(String, int, String, Class)}.
     *
     * @param key the key of the category
     * @param priority the priority which decides the order of the categories
     * @param bundleName the name of the resource bundle with the translations
     * @param bundleClass the class whose class loader loads the resource bundle
     */
    PermissionCategory( @Nonnull String key, int priority, @Nonnull String bundleName, @Nonnull Class<?> bundleClass )
    {
        this.key = key;
        this.priority = priority;
        this.bundleName = bundleName;
        this.bundleClass = bundleClass;
    }

    /**
     * Returns the priority which decides the order of the categories.
     *
     * @return the priority
     */
    public int getPriority()
    {
        return priority;
    }

    /**
     * Translate a key with the bundle of this category in the locale of the current thread.
     *
     * @param key the key
     * @return the translation or null if the bundle has no such key
     */
    @Nullable
    String translate( @Nonnull String key )
    {
        try
        {
            // The bundle is looked up on every call with the locale of the current thread, so the
            // same key can translate differently on different threads.
            return LoaderUtils.getBundle( bundleName, ClientLocale.getThreadLocale(), bundleClass.getClassLoader() ).getString( key );
        }
        catch( MissingResourceException e )
        {
            // Null means no translation in this category, which makes getDisplayNameMap try the
            // next one.
            return null;
        }
    }
}
