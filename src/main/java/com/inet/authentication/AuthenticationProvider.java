package com.inet.authentication;

import com.inet.annotations.InternalApi;
import com.inet.config.Configuration;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

/**
 * Extension that offers a kind of authentication and creates the {@link LoginProcessor} for it.
 */
@InternalApi
public interface AuthenticationProvider
{

    /**
     * Returns the unique name of this provider.
     *
     * @return the name
     */
    @Nonnull
    String name();

    /**
     * Returns the priority of this provider among all authentication providers.
     *
     * @return the priority
     */
    int getPriority();

    /**
     * Create a login processor for the given authentication service.
     *
     * @param configuration the description of the authentication service
     * @return the login processor or null
     */
    @Nullable
    LoginProcessor create( AuthenticationDescription configuration );

    /**
     * Create a login processor for the given request.
     *
     * @param configuration the description of the authentication service
     * @param authType the authentication type requested by the client or null
     * @param request the current request
     * @param security true, if the login is for the security context
     * @return the login processor or null
     */
    @Nullable
    LoginProcessor createLoginProcessor( AuthenticationDescription configuration, @Nullable String authType, HttpServletRequest request, boolean security );

    /**
     * Returns the name to show for an authentication service of this provider.
     *
     * @param settings the settings of the authentication service or null
     * @return the display name
     */
    @Nonnull
    String getDisplayName( @Nullable HashMap<String, String> settings );

    /**
     * Create the description of an authentication service with the given settings.
     *
     * @param settings the settings of the authentication service
     * @param isSecurity true, if the description is for the security context
     * @param consumer true, if the description is for a consumer
     * @return the description or null
     */
    @Nullable
    AuthenticationDescription getAuthenticationDescription( HashMap<String, String> settings, boolean isSecurity, boolean consumer );

    /**
     * Apply the given settings and return the settings to store.
     *
     * @param settings the settings to apply
     * @param configuration the configuration to apply them to
     * @return the settings to store
     */
    @Nonnull
    Map<String, String> applySettings( Map<String, String> settings, Configuration configuration );
}
