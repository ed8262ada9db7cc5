package com.inet.usersandgroups.api.user;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * The settings with which a user account logs in with one authentication service: the key of the service and the
 * login name. Login names are compared without regard to case; two accounts can not have equal settings.
 */
@JsonData
@InternalApi
public class LoginSettings
{

    private String key;

    private String loginName;

    /**
     * Constructor for the JSON deserialization.
     */
    private LoginSettings()
    {
    }

    /**
     * Create login settings.
     *
     * @param key the key of the authentication service
     * @param loginName the login name of the account with this service
     */
    public LoginSettings( @Nonnull String key, @Nonnull String loginName )
    {
        this.key = key;
        this.loginName = loginName;
    }

    /**
     * Returns the key of the authentication service.
     *
     * @return the key
     */
    @Nonnull
    public String getKey()
    {
        return key;
    }

    /**
     * Returns the login name of the account with this service.
     *
     * @return the login name
     */
    @Nonnull
    public String getLoginName()
    {
        return loginName;
    }

    @Override
    public boolean equals( Object obj )
    {
        // This is also false for null.
        if( !(obj instanceof LoginSettings) )
        {
            return false;
        }
        LoginSettings other = (LoginSettings)obj;
        // The key must match exactly, but the login name is compared ignoring case. With the same
        // key, "Admin" and "admin" are equal settings.
        return Objects.equals( key, other.key ) && loginName.equalsIgnoreCase( other.loginName );
    }

    @Override
    public int hashCode()
    {
        // Locale.ROOT keeps the lowercasing independent of the default locale. Objects.hashCode
        // gives 0 for a null key, which agrees with Objects.equals above.
        return Objects.hashCode( key ) * 31 + loginName.toLowerCase( Locale.ROOT ).hashCode();
    }

    @Override
    public String toString()
    {
        return loginName + " (" + key + ")";
    }
}
