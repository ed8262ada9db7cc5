package com.inet.usersandgroups.api.takeout;

import com.inet.annotations.InternalApi;

/**
 * Renders lists of strings in the takeout of a user's data.
 */
@InternalApi
public class StringListTakeoutDataRenderer implements TakeoutDataRenderer
{
}
