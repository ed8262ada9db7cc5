package com.inet.usersandgroups.api.user;

import com.inet.annotations.InternalApi;

/**
 * Provides the members of groups that are managed by an authentication service.
 */
@InternalApi
public interface AuthGroupMembersProvider
{
}
