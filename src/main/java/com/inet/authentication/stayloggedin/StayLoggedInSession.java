package com.inet.authentication.stayloggedin;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.http.utils.Browser;
import com.inet.lib.core.OS;
import com.inet.lib.util.PasswordHashing;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

/**
 * A device on which a user stays logged in: its client ID, the hash of its current token, the login provider, the
 * client's browser and OS and the time of the last use.
 */
@JsonData
@InternalApi
public class StayLoggedInSession
{

    private String  clientID;

    private String  hashToken;

    private String  provider;

    private long    lastUse;

    private Browser browser;

    private OS      os;

    /**
     * Constructor for the JSON deserialization of the sessions stored in the user field.
     */
    private StayLoggedInSession()
    {
    }

    /**
     * Create a session for the client of the given request.
     *
     * @param request the request of the client
     * @param provider the name of the login provider
     * @param tokens the tokens of the login cookie: user ID, client ID and token value
     */
    public StayLoggedInSession( HttpServletRequest request, String provider, String[] tokens )
    {
        // tokens must hold at least three entries; index 0, the user ID, is not kept in the
        // session.
        this.clientID = tokens[1];
        // only the hash of the token value is stored, the client holds the value itself
        this.hashToken = PasswordHashing.hash( tokens[2].toCharArray() );
        this.provider = provider;
        // The creation counts as the first use. equals and hashCode ignore this time.
        this.lastUse = System.currentTimeMillis();
        // Browser and OS are both parsed from this one User-Agent header.
        String userAgent = request.getHeader( "User-Agent" );
        this.browser = Browser.parseBrowser( userAgent );
        this.os = OS.parseOS( userAgent );
    }

    /**
     * Returns the ID of the client device.
     *
     * @return the client ID
     */
    public String getClientID()
    {
        return clientID;
    }

    /**
     * Returns the hash of the current token value.
     *
     * @return the hashed token
     */
    public String getHashToken()
    {
        return hashToken;
    }

    /**
     * Returns the name of the login provider.
     *
     * @return the provider name
     */
    public String getProvider()
    {
        return provider;
    }

    /**
     * Returns the time of the last use in milliseconds.
     *
     * @return the time of the last use
     */
    public long getLastUse()
    {
        return lastUse;
    }

    /**
     * Returns the browser of the client.
     *
     * @return the browser
     */
    public Browser getBrowser()
    {
        return browser;
    }

    /**
     * Returns the operating system of the client.
     *
     * @return the OS
     */
    public OS getOS()
    {
        return os;
    }

    /**
     * Sessions are equal if client ID and hashed token are equal, whatever the time of the last use.
     */
    @Override
    public boolean equals( Object obj )
    {
        // instanceof is false for null, so equals(null) returns false without a separate check.
        if( !(obj instanceof StayLoggedInSession) )
        {
            return false;
        }
        StayLoggedInSession other = (StayLoggedInSession)obj;
        return Objects.equals( clientID, other.clientID ) && Objects.equals( hashToken, other.hashToken );
    }

    @Override
    public int hashCode()
    {
        // Uses the same two fields as equals, so sets and maps agree. Provider, time and client
        // details do not count.
        return Objects.hash( clientID, hashToken );
    }
}
