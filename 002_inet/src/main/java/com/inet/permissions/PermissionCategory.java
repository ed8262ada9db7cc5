package com.inet.permissions;

import com.inet.annotations.InternalApi;

/**
 * A category that groups permissions.
 */
@InternalApi
public class PermissionCategory
{
}
