package com.inet.permissions;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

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
     * Create a category.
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
}
