/*
 * Collects the user account's own data for the takeout as labeled items, each tagged with the
 * renderer type that fits its value. It covers the account type, the active state, the logins, the
 * permission keys and one item per user field, in that order.
 */
package com.inet.usersandgroups.api.takeout;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provides the data of the user account itself for the takeout: its type, active state, logins, permissions and the
 * values of the user fields.
 */
@InternalApi
public class UserAccountTakeoutDataProvider implements TakeoutDataProvider
{

    @Override
    public List<TakeoutData> getTakeoutData( GUID userID )
    {
        UserManager manager = UserManager.getInstance();
        UserAccount account = manager.getUserAccount( userID );
        List<TakeoutData> data = new ArrayList<>();
        // An unknown ID yields an empty list, so this provider adds no rows instead of failing.
        if( account == null )
        {
            return data;
        }
        // The select renderer shows only the map's values, so the single entry maps the type to
        // its enum name, which becomes the shown text.
        data.add( new TakeoutData( UsersAndGroups.MSG.getMsg( "takeout.accounttype" ), SelectTakeoutDataRenderer.TYPE,
                                   Collections.singletonMap( account.getAccountType(), account.getAccountType().name() ) ) );
        data.add( new TakeoutData( UsersAndGroups.MSG.getMsg( "takeout.active" ), StringTakeoutDataRenderer.TYPE, account.isActive() ) );
        data.add( new TakeoutData( UsersAndGroups.MSG.getMsg( "takeout.login" ), LoginTakeoutDataRenderer.TYPE, account.getLoginSettings() ) );
        List<String> permissions = new ArrayList<>();
        for( Permission permission : account.getPermissions() )
        {
            permissions.add( permission.getKey() );
        }
        data.add( new TakeoutData( UsersAndGroups.MSG.getMsg( "takeout.permissions" ), StringListTakeoutDataRenderer.TYPE, permissions ) );
        for( UserField<?> field : manager.getAllFields() )
        {
            Object value = account.getValue( field );
            // Null values render as nothing; text with a '\n' renders with HTML line breaks, for
            // example "a\nb" becomes "a<br>b"; a lone '\r' still counts as plain string.
            String type = value == null ? EmptyTakeoutDataRenderer.TYPE
                            : value.toString().indexOf( '\n' ) >= 0 ? MultilineTakeoutDataRenderer.TYPE : StringTakeoutDataRenderer.TYPE;
            data.add( new TakeoutData( UsersAndGroups.getFieldDisplayName( field.getKey() ), type, value ) );
        }
        return data;
    }
}
