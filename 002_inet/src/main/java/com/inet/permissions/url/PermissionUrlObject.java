package com.inet.permissions.url;

import com.inet.annotations.InternalApi;

/**
 * The permissions set on a directory.
 */
@InternalApi
public class PermissionUrlObject
{
}
