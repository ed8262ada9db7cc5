package com.inet.usersandgroups.api.user;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The data of a user account. An instance is a snapshot: changes through the {@link UserManager} give a new instance.
 */
@JsonData
@InternalApi
public class UserAccount
{

    private GUID                id;

    private UserAccountType     type;

    private boolean             active;

    /**
     * Permissions are stored as keys rather than Permission objects; getPermissions converts them
     * on each call.
     */
    private List<String>        permissions   = new ArrayList<>();

    private List<LoginSettings> loginSettings = new ArrayList<>();

    /**
     * The values of the fields as JSON, by the keys of the fields.
     */
    private Map<String, String> values        = new HashMap<>();

    /**
     * Constructor for the JSON deserialization.
     */
    private UserAccount()
    {
    }

    /**
     * Create a new active account without data.
     *
     * @param id the ID
     * @param type the account type
     */
    UserAccount( @Nonnull GUID id, @Nonnull UserAccountType type )
    {
        this.id = id;
        this.type = type;
        this.active = true;
    }

    /**
     * Create a copy to change.
     *
     * @return the copy
     */
    @Nonnull
    UserAccount copy()
    {
        // The lists and the map are copied, so changing the copy leaves this snapshot unchanged.
        // The LoginSettings entries themselves are shared between both.
        UserAccount copy = new UserAccount( id, type );
        copy.active = active;
        copy.permissions = new ArrayList<>( permissions );
        copy.loginSettings = new ArrayList<>( loginSettings );
        copy.values = new HashMap<>( values );
        return copy;
    }

    /**
     * Returns the ID of this account.
     *
     * @return the ID
     */
    @Nonnull
    public GUID getID()
    {
        return id;
    }

    /**
     * Returns the type of this account.
     *
     * @return the account type
     */
    @Nonnull
    public UserAccountType getAccountType()
    {
        return type;
    }

    /**
     * Returns the name of this account to show to the user: the value of {@link UsersAndGroups#FIELD_DISPLAYNAME},
     * else the first login name, else the ID.
     *
     * @return the display name
     */
    public String getDisplayName()
    {
        String name = getValue( UsersAndGroups.FIELD_DISPLAYNAME );
        if( name != null && !name.isEmpty() )
        {
            return name;
        }
        // An empty display name counts as missing. Only the first login setting is used, so the
        // list order decides the fallback name.
        return loginSettings.isEmpty() ? id.toString() : loginSettings.get( 0 ).getLoginName();
    }

    /**
     * Returns whether this account is active.
     *
     * @return true, if active
     */
    public boolean isActive()
    {
        return active;
    }

    /**
     * Set whether this account is active.
     *
     * @param active true, if active
     */
    void setActive( boolean active )
    {
        this.active = active;
    }

    /**
     * Returns the permissions granted directly to this account.
     *
     * @return the permissions
     */
    @Nonnull
    public Set<Permission> getPermissions()
    {
        // A new set is built on each call, so changing it does not reach the account.
        // LinkedHashSet keeps the stored order.
        Set<Permission> result = new LinkedHashSet<>();
        for( String key : permissions )
        {
            result.add( Permission.valueOfExistingOrCreate( key ) );
        }
        return result;
    }

    /**
     * Grant and revoke permissions.
     *
     * @param toAdd the permissions to grant
     * @param toDelete the permissions to revoke
     */
    void updatePermissions( @Nonnull Set<Permission> toAdd, @Nonnull Set<Permission> toDelete )
    {
        // Removals run before additions, so a permission that is in both sets ends up granted.
        for( Permission permission : toDelete )
        {
            permissions.remove( permission.getKey() );
        }
        for( Permission permission : toAdd )
        {
            // The contains check keeps each key at most once, even when it is granted again.
            if( !permissions.contains( permission.getKey() ) )
            {
                permissions.add( permission.getKey() );
            }
        }
    }

    /**
     * Returns the settings with which this account logs in.
     *
     * @return the login settings
     */
    @Nonnull
    public List<LoginSettings> getLoginSettings()
    {
        // This is a read-only view of the live list, not a copy.
        return Collections.unmodifiableList( loginSettings );
    }

    /**
     * Add and remove login settings.
     *
     * @param toAdd the settings to add
     * @param toDelete the settings to remove
     */
    void updateLoginSettings( @Nonnull List<LoginSettings> toAdd, @Nonnull List<LoginSettings> toDelete )
    {
        // Removal runs first, so a setting in both lists remains. removeAll and contains use the
        // case-insensitive equals of LoginSettings, so the account never gets two equal settings
        // from this method.
        loginSettings.removeAll( toDelete );
        for( LoginSettings settings : toAdd )
        {
            if( !loginSettings.contains( settings ) )
            {
                loginSettings.add( settings );
            }
        }
    }

    /**
     * Returns the value of the given field.
     *
     * @param <T> the type of the field's values
     * @param field the field
     * @return the value or null if not set
     */
    @Nullable
    public <T> T getValue( UserField<T> field )
    {
        String json = values.get( field.getKey() );
        // Each call parses the stored JSON again, so changing the returned object does not change
        // the account.
        return json == null ? null : new Json().fromJson( json, field.getValueType() );
    }

    /**
     * Set the value of a field.
     *
     * @param field the field
     * @param value the value, null removes the value
     */
    void setValue( @Nonnull UserField<?> field, @Nullable Object value )
    {
        if( value == null )
        {
            // Null removes the key instead of storing JSON, so getValue then returns null through
            // the missing key.
            values.remove( field.getKey() );
        }
        else
        {
            values.put( field.getKey(), new Json().toJson( value ) );
        }
    }
}
