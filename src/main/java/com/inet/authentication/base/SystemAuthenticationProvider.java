package com.inet.authentication.base;

import com.inet.annotations.InternalApi;
import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.LoginProcessor;
import com.inet.config.Configuration;
import com.inet.config.structure.core.CoreSecurityStructureProvider;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.PasswordHashing;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

/**
 * The authentication with the user accounts of the server: a user logs in with the login name of the account's
 * {@link com.inet.usersandgroups.api.user.LoginSettings} of the key "system" and the password whose hash is stored in
 * the field {@link #FIELD_PASSWORD}.
 */
@InternalApi
public class SystemAuthenticationProvider implements AuthenticationProvider
{

    /**
     * The field with the hash of the user's password, in the form of {@link PasswordHashing}.
     */
    public static final UserField<String> FIELD_PASSWORD = new UserField<>( "password" );

    @Nonnull
    @Override
    public String name()
    {
        return "system";
    }

    @Override
    public int getPriority()
    {
        // before the guest account
        return 1000;
    }

    /**
     * Creates no login processor: a login needs the credentials of a request.
     *
     * @param configuration of the authentication service
     * @return null
     */
    @Override
    public LoginProcessor create( AuthenticationDescription configuration )
    {
        return null;
    }

    /**
     * Creates the login processor of the account whose login name and password the request holds: for
     * {@link HttpServletRequest#FORM_AUTH} the parameters "username" and "password", else the header
     * "Authorization" of the HTTP basic authentication.
     *
     * @return the login processor of the account, or null if the credentials are missing or wrong
     */
    @Nullable
    @Override
    public LoginProcessor createLoginProcessor( AuthenticationDescription configuration, @Nullable String authType, HttpServletRequest request, boolean security )
    {
        String userName;
        String password;
        // Any other authType, including null, reads the Basic header instead.
        if( HttpServletRequest.FORM_AUTH.equals( authType ) )
        {
            userName = request.getParameter( "username" );
            password = request.getParameter( "password" );
        }
        else
        {
            String authorization = request.getHeader( "Authorization" );
            // The scheme name is matched ignoring case. A header with any other scheme is not for
            // this provider.
            if( authorization == null || !authorization.regionMatches( true, 0, "Basic ", 0, 6 ) )
            {
                return null;
            }
            String credentials;
            try
            {
                // The credentials are read as UTF-8, matching the charset announced in the Basic
                // challenge. Base64 that cannot be decoded is a failed login, not an error.
                credentials = new String( Base64.getDecoder().decode( authorization.substring( 6 ).trim() ), StandardCharsets.UTF_8 );
            }
            catch( IllegalArgumentException e )
            {
                return null;
            }
            // Split at the first colon only: the password may contain colons. For "user:a:b" the
            // name is "user" and the password is "a:b".
            int colon = credentials.indexOf( ':' );
            if( colon < 0 )
            {
                return null;
            }
            userName = credentials.substring( 0, colon );
            password = credentials.substring( colon + 1 );
        }
        // For the form, a missing parameter means no login.
        if( userName == null || password == null )
        {
            return null;
        }
        UserManager manager = UserManager.getInstance();
        // The login name is looked up under the name of this service.
        UserAccount account = manager.findActiveUserAccount( userName, configuration.getName() );
        // A missing account and a wrong password both return null, so the caller cannot tell them
        // apart.
        if( account == null || !PasswordHashing.isMatching( account.getValue( FIELD_PASSWORD ), password.toCharArray() ) )
        {
            return null;
        }
        // LoginManager.login stores this processor in the session itself.
        return manager.getNonSessionLoginProcessor( account.getID() );
    }

    @Nonnull
    @Override
    public String getDisplayName( @Nullable HashMap<String, String> settings )
    {
        return CoreSecurityStructureProvider.INSTANCE.translate( ClientLocale.getThreadLocale(), "system.account" );
    }

    @Nullable
    @Override
    public AuthenticationDescription getAuthenticationDescription( HashMap<String, String> settings, boolean isSecurity, boolean consumer )
    {
        // The settings do not affect Basic support. Configuring this service alone is enough to
        // add the Basic challenge to 401 answers.
        return new AuthenticationDescription( this, settings, name(), AuthenticationDescription.BasicSupport.Yes );
    }

    @Nonnull
    @Override
    public Map<String, String> applySettings( Map<String, String> settings, Configuration configuration )
    {
        // the service has no settings of its own
        return Collections.emptyMap();
    }
}
