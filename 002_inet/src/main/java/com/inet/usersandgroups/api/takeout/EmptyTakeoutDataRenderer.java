package com.inet.usersandgroups.api.takeout;

import com.inet.annotations.InternalApi;

/**
 * Renders values that have no content to show in the takeout of a user's data.
 */
@InternalApi
public class EmptyTakeoutDataRenderer implements TakeoutDataRenderer
{
}
