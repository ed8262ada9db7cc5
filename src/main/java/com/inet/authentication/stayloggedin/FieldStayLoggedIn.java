package com.inet.authentication.stayloggedin;

import com.inet.annotations.InternalApi;
import com.inet.usersandgroups.api.UserField;

/**
 * The user field that stores the stay-logged-in sessions of a user as a JSON list.
 */
@InternalApi
public class FieldStayLoggedIn extends UserField<String>
{

    /**
     * The single instance of this field.
     */
    public static final FieldStayLoggedIn INSTANCE = new FieldStayLoggedIn();

    /**
     * Create the field.
     */
    private FieldStayLoggedIn()
    {
        // StayLoggedInHandler stores each user's JSON list of device entries under this field
        // name.
        super( "stayloggedin" );
    }
}
