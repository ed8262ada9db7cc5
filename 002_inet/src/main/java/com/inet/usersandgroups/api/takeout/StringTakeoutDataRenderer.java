package com.inet.usersandgroups.api.takeout;

import com.inet.annotations.InternalApi;

/**
 * Renders single strings in the takeout of a user's data.
 */
@InternalApi
public class StringTakeoutDataRenderer implements TakeoutDataRenderer
{
}
