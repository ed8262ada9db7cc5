package com.inet.authentication;

import com.inet.authentication.base.SystemAuthenticationProvider;
import com.inet.id.GUID;
import com.inet.lib.util.PasswordHashing;
import com.inet.persistence.Persistence;
import com.inet.persistence.TestPersistence;
import com.inet.process.TestServer;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * User accounts of the running test server that log in with their password, and the entries of its security log.
 */
public class TestUsers {

    /**
     * Create an account that logs in with the user accounts of the server.
     *
     * @param type the type of the account
     * @param loginName the login name
     * @param password the password
     * @return the ID of the account
     * @throws Exception if the server can not be started
     */
    public static GUID create( UserAccountType type, String loginName, String password ) throws Exception {
        // Called for their side effect only: the persistence and the server must be up before the
        // account is created.
        TestPersistence.get();
        TestServer.port();
        // The account stores only the hash of the password, read by the login of the "system"
        // provider.
        MutableUserData data = new MutableUserData().put( SystemAuthenticationProvider.FIELD_PASSWORD, PasswordHashing.hash( password.toCharArray() ) );
        return UserManager.getInstance().createUserAccount( type, data, new LoginSettings( "system", loginName ) ).getID();
    }

    /**
     * Wait for the security log to hold an entry of a request of the test browser, which the log writes in the
     * background.
     *
     * @param event the event
     * @param userID the ID of the user of the entry, or null for an entry without user
     * @return true if the entry was found
     * @throws Exception if the persistence fails
     */
    public static boolean securityLogHas( String event, GUID userID ) throws Exception {
        // An entry without user has an empty user column, so null is matched as "".
        String user = userID == null ? "" : userID.toString();
        // Up to 100 tries 20 ms apart, about 2 seconds, as the entries are written in the
        // background.
        for( int i = 0; i < 100; i++ ) {
            List<String[]> rows = new ArrayList<>();
            for( Iterator<String[]> it = Persistence.getInstance().getEventLogPersistence( "security" ).getEvents( 8 ); it.hasNext(); ) {
                rows.add( it.next().clone() );
            }
            // Column 3 is the event, 1 the user and 6 the client address; only requests of the
            // local test browser count.
            if( rows.stream().anyMatch( row -> event.equals( row[3] ) && user.equals( row[1] ) && "127.0.0.1".equals( row[6] ) ) ) {
                return true;
            }
            Thread.sleep( 20 );
        }
        return false;
    }
}
