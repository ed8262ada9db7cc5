package com.inet.usersandgroups.api.user;

import com.inet.annotations.InternalApi;

/**
 * The changeable data of a user account, used to create and update accounts.
 */
@InternalApi
public class MutableUserData
{
}
