package com.inet.usersandgroups.api.takeout;

import com.inet.annotations.InternalApi;

/**
 * Renders the login settings of a user in the takeout of a user's data.
 */
@InternalApi
public class LoginTakeoutDataRenderer implements TakeoutDataRenderer
{
}
