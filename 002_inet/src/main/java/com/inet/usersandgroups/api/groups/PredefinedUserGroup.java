package com.inet.usersandgroups.api.groups;

import com.inet.annotations.InternalApi;

/**
 * A user group that always exists.
 */
@InternalApi
public class PredefinedUserGroup
{
}
