package com.inet.authentication;

import com.inet.annotations.InternalApi;

import java.util.HashMap;

import javax.annotation.Nonnull;

/**
 * Describes one configured authentication service: the provider that handles it, its settings and its name.
 */
@InternalApi
public class AuthenticationDescription
{

    /**
     * Whether an authentication service supports the HTTP basic authentication.
     */
    public enum BasicSupport
    {
        /**
         * HTTP basic authentication is not supported.
         */
        No,

        /**
         * HTTP basic authentication is supported: the client can send the credentials with each request.
         */
        Yes
    }

    private final AuthenticationProvider provider;

    /**
     * The constructor stores the given map itself, not a copy. Later changes the caller makes to
     * the map show up in the display name.
     */
    private final HashMap<String, String> settings;

    private final String                  name;

    /**
     * LoginManager.forceLogin adds a Basic challenge to its 401 answer as soon as any configured
     * service reports Yes here.
     */
    private final BasicSupport            basicSupport;

    /**
     * Create a description of an authentication service.
     *
     * @param provider the provider that handles this authentication
     * @param settings the settings of this authentication service
     * @param name the name of the authentication service
     * @param basicSupport whether the HTTP basic authentication is supported
     */
    public AuthenticationDescription( @Nonnull AuthenticationProvider provider, HashMap<String, String> settings, @Nonnull String name, BasicSupport basicSupport )
    {
        this.provider = provider;
        this.settings = settings;
        this.name = name;
        this.basicSupport = basicSupport;
    }

    /**
     * Returns the provider that handles this authentication.
     *
     * @return the provider
     */
    @Nonnull
    public AuthenticationProvider getProvider()
    {
        return provider;
    }

    /**
     * Returns the name of this authentication service.
     *
     * @return the name
     */
    @Nonnull
    public String getName()
    {
        return name;
    }

    /**
     * Returns the name of this authentication service to show to the user.
     *
     * @return the display name
     */
    public String getDisplayName()
    {
        // The provider computes this on every call from the settings, so the result can depend on
        // the calling thread. The system provider, for example, uses the client locale.
        return provider.getDisplayName( settings );
    }

    /**
     * Returns whether the HTTP basic authentication is supported.
     *
     * @return the support of the HTTP basic authentication
     */
    public BasicSupport getBasicSupport()
    {
        return basicSupport;
    }
}
