package com.inet.usersandgroups.api.takeout;

import com.inet.annotations.InternalApi;

/**
 * Renders values chosen from a list of options in the takeout of a user's data.
 */
@InternalApi
public class SelectTakeoutDataRenderer implements TakeoutDataRenderer
{
}
