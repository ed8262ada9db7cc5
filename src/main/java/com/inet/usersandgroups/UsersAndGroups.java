package com.inet.usersandgroups;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.PredefinedUserGroup;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The predefined fields, group types and groups of the users and groups management and its translations.
 */
@InternalApi
public class UsersAndGroups
{

    /**
     * The translations of the users and groups management.
     */
    public static final I18nMessages         MSG                        = new I18nMessages( "com.inet.usersandgroups.i18n.UsersAndGroups", UsersAndGroups.class );

    /**
     * The field that stores the notification settings of a user as JSON.
     */
    public static final UserField<String>    FIELD_NOTIFICATIONSETTINGS = new UserField<>( "notificationsettings" );

    /**
     * The field that stores the name of a user to show; the free text search of the accounts looks into it.
     */
    public static final UserField<String>    FIELD_DISPLAYNAME          = new UserField<>( "displayname", String.class, true );

    /**
     * The group type of the administrator groups.
     */
    public static final GroupTypeDef         GROUPTYPE_ADMIN            = new GroupTypeDef( "admin" );

    /**
     * The group type of the groups whose members get the permissions of the group.
     */
    public static final GroupTypeDef         GROUPTYPE_STANDARD         = new GroupTypeDef( "standard" );

    /**
     * The ID of the group "All users", which contains every user.
     */
    public static final GUID                 GROUP_ALLUSERS             = new GUID( "allusers" );

    /**
     * Returns the translated name of the field with the given key.
     *
     * @param key the key of the field
     * @return the display name
     */
    @Nonnull
    public static String getFieldDisplayName( @Nonnull String key )
    {
        // Example: key "members" looks up "field.members"; a result equal to "field.members"
        // returns "members".
        String msgKey = "field." + key;
        String name = MSG.getMsg( msgKey );
        // a field without translation is shown with its key
        return msgKey.equals( name ) ? key : name;
    }

    /**
     * Returns the predefined fields to register.
     *
     * @return the fields
     */
    @Nonnull
    public static List<UserField<?>> getFieldsForRegistration()
    {
        // A new fixed-size list on each call, holding the shared field constants.
        return Arrays.asList( FIELD_NOTIFICATIONSETTINGS, FIELD_DISPLAYNAME );
    }

    /**
     * Returns the predefined group types to register.
     *
     * @return the group types
     */
    @Nonnull
    public static List<GroupTypeDef> getGroupTypeDefinitionsForRegistration()
    {
        // Always the same constant instances, so createGroup can compare a type by identity.
        return Arrays.asList( GROUPTYPE_ADMIN, GROUPTYPE_STANDARD );
    }

    /**
     * Returns the predefined groups to register.
     *
     * @return the groups
     */
    @Nonnull
    public static List<PredefinedUserGroup> getPredefinedUserGroupsForRegistration()
    {
        // A new definition on each call; the name is looked up anew each time.
        return Collections.singletonList( new PredefinedUserGroup( GROUP_ALLUSERS, GROUPTYPE_STANDARD, MSG.getMsg( "group.allusers" ) ) );
    }
}
