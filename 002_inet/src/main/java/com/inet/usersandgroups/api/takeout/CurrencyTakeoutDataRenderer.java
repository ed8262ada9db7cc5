package com.inet.usersandgroups.api.takeout;

import com.inet.annotations.InternalApi;

/**
 * Renders currency amounts in the takeout of a user's data.
 */
@InternalApi
public class CurrencyTakeoutDataRenderer implements TakeoutDataRenderer
{
}
