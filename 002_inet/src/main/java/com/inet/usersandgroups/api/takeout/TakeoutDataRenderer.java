package com.inet.usersandgroups.api.takeout;

import com.inet.annotations.InternalApi;

/**
 * Extension that renders one kind of value in the takeout of a user's data.
 */
@InternalApi
public interface TakeoutDataRenderer
{
}
