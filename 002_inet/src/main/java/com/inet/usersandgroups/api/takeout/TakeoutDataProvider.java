package com.inet.usersandgroups.api.takeout;

import com.inet.annotations.InternalApi;

/**
 * Extension that provides data of a user for the takeout of the user's data.
 */
@InternalApi
public interface TakeoutDataProvider
{
}
