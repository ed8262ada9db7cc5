package com.inet.authentication.stayloggedin;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.takeout.StringListTakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.TakeoutData;
import com.inet.usersandgroups.api.takeout.TakeoutDataProvider;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provides the stay-logged-in sessions of a user for the takeout of the user's data.
 */
@InternalApi
public class StayLoggedInTakeoutDataProvider implements TakeoutDataProvider
{

    /**
     * {@inheritDoc}
     * <p>
     * One item lists the sessions: browser, OS, login provider and the time of the last use.
     */
    @Override
    public List<TakeoutData> getTakeoutData( GUID userID )
    {
        List<StayLoggedInSession> sessions = StayLoggedInHandler.getSessions( userID );
        // Without sessions there is no takeout item at all, rather than an item with no lines.
        if( sessions.isEmpty() )
        {
            return Collections.emptyList();
        }
        List<String> lines = new ArrayList<>();
        for( StayLoggedInSession session : sessions )
        {
            // One line per session. Every session must have a browser and an OS here, or this
            // throws. Instant prints the time as ISO-8601 text in UTC.
            lines.add( session.getBrowser().getDisplayName() + ", " + session.getOS().getDisplayName() + ", " + session.getProvider() + ", "
                       + Instant.ofEpochMilli( session.getLastUse() ) );
        }
        // All lines go into a single item under the localized title.
        return Collections.singletonList( new TakeoutData( UsersAndGroups.MSG.getMsg( "takeout.stayloggedin" ), StringListTakeoutDataRenderer.TYPE, lines ) );
    }
}
