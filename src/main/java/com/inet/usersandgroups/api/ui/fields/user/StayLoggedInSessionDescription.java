package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

/**
 * The data of a stay-logged-in session as it is shown in the user interface.
 */
@JsonData
@InternalApi
public class StayLoggedInSessionDescription
{

    /**
     * Together with clientID this identifies a session when deleting it. Both must survive the
     * JSON round trip unchanged.
     */
    private String  hashToken;

    private String  clientID;

    private String  provider;

    private String  os;

    private String  osKey;

    private String  browser;

    private String  browserKey;

    private long    lastUse;

    /**
     * Kept apart from online: the current session is always built with online false.
     */
    private boolean active;

    private boolean online;

    /**
     * Constructor for the JSON deserialization.
     */
    private StayLoggedInSessionDescription()
    {
    }

    /**
     * Create a session description.
     *
     * @param hashToken the hash of the session's token
     * @param clientID the ID of the client device
     * @param provider the display name of the login provider
     * @param os the display name of the client's OS
     * @param osKey the key of the client's OS
     * @param browser the display name of the client's browser
     * @param browserKey the key of the client's browser
     * @param lastUse the time of the last use in milliseconds
     * @param active true, if this is the session of the current request
     * @param online true, if the session was used within the last minutes
     */
    public StayLoggedInSessionDescription( String hashToken, String clientID, String provider, String os, String osKey, String browser,
                                           String browserKey, long lastUse, boolean active, boolean online )
    {
        this.hashToken = hashToken;
        this.clientID = clientID;
        this.provider = provider;
        this.os = os;
        this.osKey = osKey;
        this.browser = browser;
        this.browserKey = browserKey;
        this.lastUse = lastUse;
        this.active = active;
        this.online = online;
    }

    /**
     * Returns the hash of the session's token.
     *
     * @return the hashed token
     */
    public String getHashToken()
    {
        // Only hashToken and clientID have getters, because save matches submitted entries on
        // these two alone.
        return hashToken;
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
}
