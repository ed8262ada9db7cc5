package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.annotations.InternalApi;
import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.base.LoginManager;
import com.inet.authentication.stayloggedin.StayLoggedInHandler;
import com.inet.authentication.stayloggedin.StayLoggedInSession;
import com.inet.http.ExpandableHttpSessionListener;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.ui.fields.UserUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpSession;

/**
 * A {@link UserFieldDefinition} implementation which creates a {@link FieldValue} that contains the stay-logged-in
 * sessions of a user.
 */
@InternalApi
public class StayLoggedInSessionsUserFieldDefinition extends UserFieldDefinition<StayLoggedInSessionDefinition>
{

    /**
     * Create a UserFieldDefinition, which returns the stay-logged-in sessions for a user.
     *
     * @param groupKey the resource key of the group of the field
     * @param fieldKey the resource key of the field itself
     * @param prio the priority, which decides the place in the UI if multiple fields are in the same group
     */
    public StayLoggedInSessionsUserFieldDefinition( String groupKey, String fieldKey, int prio )
    {
        // The type string is passed to the base class as the field type identifier.
        super( groupKey, fieldKey, "fieldtype_stayloggedinsessions", prio );
    }

    /**
     * Builds one description per stay-logged-in session of the account, marking which one belongs
     * to the current request and which others were used within the last three minutes.
     */
    @Override
    public FieldValue getFieldValue( UserAccount userAccount )
    {
        List<StayLoggedInSession> sessions = new ArrayList<>();
        // With a null account the list stays empty, so the result is an empty definition that is
        // hidden in the preview.
        if( userAccount != null )
        {
            GUID accountID = userAccount.getID();
            sessions = StayLoggedInHandler.getSessions( accountID );
        }
        StayLoggedInSession activeSession = StayLoggedInHandler.getActiveSession( sessions );

        // get all authentication descriptions to map the session provider to the configured provider name by the administrator 
        List<AuthenticationDescription> allAuthenticationDescriptions =
            new ArrayList<>( LoginManager.getAllAuthenticationDescriptions() );

        List<StayLoggedInSessionDescription> sessionDescriptions = new ArrayList<>();
        for( StayLoggedInSession session : sessions )
        {
            String browser = session.getBrowser().getDisplayName();
            String os = session.getOS().getDisplayName();
            long lastUse = session.getLastUse(); 
            String provider = session.getProvider();
            String clientID = session.getClientID();
            String hashToken = session.getHashToken();

            // Identity comparison: only the exact instance returned by getActiveSession counts as
            // the current session.
            boolean isActive = session == activeSession;
            boolean isOnline = false;
            // The current session is never marked online here; its flag is isActive instead.
            if( !isActive)
            {
                // Example: at 1,000,000 ms the cutoff is 820,000 ms, so a matching HTTP session
                // last accessed at 819,999 ms is offline.
                long cutoffTime = System.currentTimeMillis() - 180000; // 3 minutes in milliseconds

                // loop over active sessions to check if this session is active
                for( HttpSession httpSession : ExpandableHttpSessionListener.getActiveSessions() )
                {
                    StayLoggedInSession stayLoggedInSession =
                        (StayLoggedInSession)httpSession.getAttribute( StayLoggedInSession.class.getName() );
                    // A session matches only if both client ID and hash token are equal; the first
                    // match decides and the loop stops.
                    if( stayLoggedInSession != null && stayLoggedInSession.getClientID().equals( clientID )
                        && stayLoggedInSession.getHashToken().equals( hashToken ) )
                    {
                        isOnline = httpSession.getLastAccessedTime() >= cutoffTime;
                        break;
                    }
                }
            }

            // map the session provider to the configured provider name by the administrator
            for( AuthenticationDescription description : allAuthenticationDescriptions )
            {
                // There is no break, so if several descriptions share the provider name, the last
                // match's display name wins.
                if( description.getProvider().name().equals( provider ) )
                {
                    provider = description.getDisplayName();
                }
            }

            // The OS key is lower-cased while the browser key keeps its enum name.
            sessionDescriptions.add( new StayLoggedInSessionDescription( hashToken, clientID, provider, os,
                                                                         session.getOS().name().toLowerCase(), browser, session.getBrowser().name(),
                                                                         lastUse, isActive, isOnline ) );
        }

        FieldValue fieldValue = new FieldValue( new Json().toJson( new StayLoggedInSessionDefinition( sessionDescriptions ) ) );
        // The preview shows the field only when at least one session exists.
        fieldValue.setVisibleInPreview( sessionDescriptions != null && !sessionDescriptions.isEmpty() );
        return fieldValue;
    }

    /**
     * An empty or null string gives an empty definition instead of a parse attempt.
     */
    @Override
    public StayLoggedInSessionDefinition convertFromString( String value )
    {
        if( StringFunctions.isEmpty( value ) )
        {
            return new StayLoggedInSessionDefinition( new ArrayList<>() );
        }
        return new Json().fromJson( value, StayLoggedInSessionDefinition.class );
    }

    /**
     * Deletes only those submitted sessions that still exist for the account, matched by client ID
     * and hash token; unknown entries are ignored.
     */
    @Override
    public void save( UserAccount modifiedAccount, UserUpdateData userUpdateData, Object newValue )
    {
        // The new value must be a StayLoggedInSessionDefinition, otherwise the cast throws
        // ClassCastException.
        StayLoggedInSessionDefinition def = (StayLoggedInSessionDefinition)newValue;
        ArrayList<StayLoggedInSessionDescription> deletedSessions = def.getDeleted();

        List<StayLoggedInSession> deletedStructs = new ArrayList<>();
        if( modifiedAccount != null )
        {
            GUID accountID = modifiedAccount.getID();
            List<StayLoggedInSession> sessions = StayLoggedInHandler.getSessions( accountID );
            
            // map session definition to actual session
            for( StayLoggedInSessionDescription deleted : deletedSessions )
            {
                for( StayLoggedInSession session : sessions )
                {
                    if( Objects.equals( session.getClientID(), deleted.getClientID() )
                        && Objects.equals( session.getHashToken(), deleted.getHashToken() ) )
                    {
                        // session is the one to delete
                        deletedStructs.add( session );
                        // Stops at the first match so each submitted entry deletes at most one
                        // session.
                        break;
                    }
                }
            }
            
            // Called even when nothing matched, with an empty list.
            StayLoggedInHandler.deleteSessions( modifiedAccount.getID(), deletedStructs );
        }
    }

    @Override
    public String getLabel()
    {
        return null;
    }

}
