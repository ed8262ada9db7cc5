package com.inet.permissions.url.legacy;

import com.inet.annotations.InternalApi;

/**
 * The permissions of a directory as stored in the old XML format.
 */
@InternalApi
public class OldPermissionUrlObject
{
}
