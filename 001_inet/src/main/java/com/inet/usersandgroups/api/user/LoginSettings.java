package com.inet.usersandgroups.api.user;

import com.inet.annotations.InternalApi;

/**
 * The settings with which a user account logs in with one authentication service.
 */
@InternalApi
public class LoginSettings
{
}
