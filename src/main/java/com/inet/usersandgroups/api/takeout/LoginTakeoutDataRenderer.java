package com.inet.usersandgroups.api.takeout;

import com.inet.annotations.InternalApi;
import com.inet.usersandgroups.api.user.LoginSettings;

import java.util.Collection;
import java.util.Collections;
import java.util.StringJoiner;

/**
 * Renders the login settings of a user in the takeout of a user's data: each login name with the key of its authentication service.
 */
@InternalApi
public class LoginTakeoutDataRenderer implements TakeoutDataRenderer
{

    /**
     * The type of the values of this renderer.
     */
    public static final String TYPE = "login";

    @Override
    public String getType()
    {
        return TYPE;
    }

    @Override
    public String render( Object value )
    {
        if( value == null )
        {
            return "";
        }
        // A single value is wrapped so one loop handles both forms; an empty collection gives an
        // empty string.
        Collection<?> list = value instanceof Collection ? (Collection<?>)value : Collections.singletonList( value );
        StringJoiner html = new StringJoiner( "<br>" );
        for( Object item : list )
        {
            // Every item must be a LoginSettings, otherwise the cast throws ClassCastException.
            // Both the name and the key are encoded.
            LoginSettings settings = (LoginSettings)item;
            html.add( StringTakeoutDataRenderer.encode( settings.getLoginName() ) + " (" + StringTakeoutDataRenderer.encode( settings.getKey() ) + ")" );
        }
        return html.toString();
    }
}
