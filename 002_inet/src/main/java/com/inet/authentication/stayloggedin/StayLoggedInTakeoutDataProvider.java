package com.inet.authentication.stayloggedin;

import com.inet.annotations.InternalApi;
import com.inet.usersandgroups.api.takeout.TakeoutDataProvider;

/**
 * Provides the stay-logged-in sessions of a user for the takeout of the user's data.
 */
@InternalApi
public class StayLoggedInTakeoutDataProvider implements TakeoutDataProvider
{
}
