/*
 * Builds a search filter that matches the users who are logged in right now. It scans the server's
 * active HTTP sessions, keeps those accessed within the last three minutes, and puts their account
 * IDs into a prefiltered expression. The token argument is not used, so the result depends only on
 * the session state when the method is called.
 */
package com.inet.usersandgroups.api.user;

import com.inet.annotations.InternalApi;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.http.ExpandableHttpSessionListener;
import com.inet.id.GUID;
import com.inet.search.command.ConditionTokenMatcher;
import com.inet.search.command.PrefilteredSearchExpression;
import com.inet.search.command.SearchExpression;
import com.inet.usersandgroups.UsersAndGroups;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpSession;

/**
 * Matcher for the condition of currently logged in users.
 */
@InternalApi
public class LoggedInUsersConditionTokenMatcher implements ConditionTokenMatcher
{

    @Override
    public String getDisplayName()
    {
        return UsersAndGroups.MSG.getMsg( "usersandgroupsmanager.loggedinusers.matcher" );
    }

    @Override
    public SearchExpression createSearchExpression( String token )
    {
        Set<GUID> ids = new HashSet<>();
        // A session counts as online only if it was accessed at or after now minus 180000 ms; for
        // example, at time 1000000 the cutoff is 820000.
        long cutoffTime = System.currentTimeMillis() - 180000; // 3 minutes in milliseconds

        for( HttpSession activeSession : ExpandableHttpSessionListener.getActiveSessions() )
        {
            if( activeSession.getLastAccessedTime() >= cutoffTime )
            {
                // get the user account from the active session
                LoginProcessor lp = LoginManager.getLoginProcessor( activeSession );
                // A session with no login processor or no account ID adds nothing. The set keeps
                // one ID per user even if that user has several sessions.
                if( lp != null )
                {
                    GUID uid = lp.getUserAccountID();
                    if( uid != null )
                    {
                        ids.add( uid );
                    }
                }

            }
        }
        return new PrefilteredSearchExpression( ids );
    }

    @Override
    public boolean isSuggestedTag()
    {
        return true;
    }

}
