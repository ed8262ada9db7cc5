package com.inet.usersandgroups.api.user;

import com.inet.annotations.InternalApi;

/**
 * The key of binary data stored for a user account, for example a picture.
 */
@InternalApi
public class BinaryDataKey
{
}
