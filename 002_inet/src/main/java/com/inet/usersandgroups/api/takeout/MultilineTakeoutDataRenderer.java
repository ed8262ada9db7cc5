package com.inet.usersandgroups.api.takeout;

import com.inet.annotations.InternalApi;

/**
 * Renders texts with several lines in the takeout of a user's data.
 */
@InternalApi
public class MultilineTakeoutDataRenderer implements TakeoutDataRenderer
{
}
