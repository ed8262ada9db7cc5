package com.inet.permissions;

import com.inet.annotations.InternalApi;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A system permission, identified by its key. A permission only counts if its parent permission is granted, too.
 */
@InternalApi
public class Permission
{

    /**
     * The permission to configure the server.
     */
    public static final Permission CONFIGURATION = new Permission( "configuration", null );

    /**
     * The created categories by their keys.
     */
    private static final Map<String, PermissionCategory> CATEGORIES = new ConcurrentHashMap<>();

    /**
     * The known permissions by their keys.
     */
    private static final Map<String, Permission>         PERMISSIONS = new ConcurrentHashMap<>();

    /**
     * CONFIGURATION is created before the maps exist, because static fields initialize in textual
     * order, so it can only be registered here, after them.
     */
    static
    {
        PERMISSIONS.put( CONFIGURATION.key, CONFIGURATION );
    }

    private final String           key;

    private final String           parentKey;

    /**
     * Create a permission.
     *
     * @param key the key of the permission
     * @param parentKey the key of the parent permission or null
     */
    private Permission( @Nonnull String key, @Nullable String parentKey )
    {
        this.key = key;
        this.parentKey = parentKey;
    }

    /**
     * Returns the key of this permission.
     *
     * @return the key
     */
    @Nonnull
    public String getKey()
    {
        return key;
    }

    /**
     * Returns the key of the parent permission.
     *
     * @return the parent key or null if this permission has no parent
     */
    @Nullable
    public String getParentKey()
    {
        return parentKey;
    }

    /**
     * Returns the permission with the given key, and creates it if it does not exist yet.
     *
     * @param key the key of the permission
     * @return the permission
     */
    @Nonnull
    public static Permission valueOfExistingOrCreate( @Nonnull String key )
    {
        // Concurrent callers with the same key get the same instance. Permissions created here
        // never have a parent key.
        return PERMISSIONS.computeIfAbsent( key, k -> new Permission( k, null ) );
    }

    /**
     * Returns the display names of all permissions by their keys.
     *
     * @return the display names by key
     */
    @Nonnull
    public static Map<String, String> getDisplayNameMap()
    {
        // the translation "permission.<key>" of the first category, by priority, whose bundle has it
        List<PermissionCategory> categories = new ArrayList<>( CATEGORIES.values() );
        // Lower priority values are asked first. With equal priorities the order follows the
        // category map and is not fixed.
        categories.sort( Comparator.comparingInt( PermissionCategory::getPriority ) );
        Map<String, String> displayNames = new HashMap<>();
        for( String key : PERMISSIONS.keySet() )
        {
            // A key that no category translates is shown as the key itself.
            String displayName = key;
            for( PermissionCategory category : categories )
            {
                String translation = category.translate( "permission." + key );
                if( translation != null )
                {
                    displayName = translation;
                    break;
                }
            }
            displayNames.put( key, displayName );
        }
        return displayNames;
    }

    /**
     * Create a category to group permissions.
     *
     * @param key the key of the category
     * @param priority the priority which decides the order of the categories
     * @param bundleName the name of the resource bundle with the translations
     * @param bundleClass the class whose class loader loads the resource bundle
     * @return the category
     */
    @Nonnull
    public static PermissionCategory createCategory( @Nonnull String key, int priority, @Nonnull String bundleName, @Nonnull Class<?> bundleClass )
    {
        // A second call with a known key returns the first category unchanged. Its priority and
        // bundle are not replaced.
        return CATEGORIES.computeIfAbsent( key, k -> new PermissionCategory( key, priority, bundleName, bundleClass ) );
    }
}
