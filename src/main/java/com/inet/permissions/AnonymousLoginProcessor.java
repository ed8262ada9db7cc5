package com.inet.permissions;

import com.inet.annotations.InternalApi;
import com.inet.authentication.LoginProcessor;

/**
 * The login processor of the guest account, used for anonymous access.
 */
@InternalApi
public class AnonymousLoginProcessor extends LoginProcessor
{
}
