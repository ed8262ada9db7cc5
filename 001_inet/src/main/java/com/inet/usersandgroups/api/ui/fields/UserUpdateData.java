package com.inet.usersandgroups.api.ui.fields;

import com.inet.annotations.InternalApi;

/**
 * The changes to a user account sent by the user interface.
 */
@InternalApi
public class UserUpdateData
{
}
