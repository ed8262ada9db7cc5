/*
 * Defines a user search tag over permissions: values are a string map split by a
 * PermissionsTokenizer, and the selectable entries come from the permission display-name map.
 * Whether the tag is suggested depends on a global config flag and a per-session flag.
 */
package com.inet.usersandgroups.user.search;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.permissions.Permission;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.PermissionsTokenizer;
import com.inet.thread.SessionLocal;
import com.inet.usersandgroups.UsersAndGroups;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * SearchTagUser permission definition.
 */
public class SearchTagUserPermissions extends SearchTag
{
    /**
     * Per-session switch read by isSuggestedTag; only an explicit true hides the tag for that
     * session.
     */
    public static final SessionLocal<Boolean> DO_NOT_INCLUDE_IN_TEXT_SEARCH = new SessionLocal<>();

    private static final ConfigValue<Boolean> systemPermissionEnabled      = new ConfigValue<>( ConfigKey.SYSTEMPERMISSION_ENABLED );

    public static final String KEY = "permissions";

    /**
     * Create the permissions search tag.
     */
    public SearchTagUserPermissions()
    {
        super( KEY, SearchDataType.StringMap, new PermissionsTokenizer(), 0, KEY, true );
    }

    @Override
    public String getDisplayName()
    {
        return UsersAndGroups.getFieldDisplayName( KEY );
    }

    @Override
    @Nonnull
    public Map<String, String> getMapData()
    {
        return Permission.getDisplayNameMap();
    }

    @Override
    public boolean isSuggestedTag()
    {
        // Suggested only if system permissions are enabled and the tag is not excluded
        // from the text search in the current session.
        if( !systemPermissionEnabled.get() )
        {
            return false;
        }
        Boolean excludeFromTextSearch = DO_NOT_INCLUDE_IN_TEXT_SEARCH.get();
        // An unset session value is null and counts as not excluded: null or false gives true,
        // true gives false.
        return excludeFromTextSearch == null || !excludeFromTextSearch;
    }

}
