/*
 * Tests the user manager end to end against a test persistence and a test server. Accounts are
 * created, looked up by ID and by login, searched, changed, made inactive and deleted, while a
 * registered listener records the events in order. Further tests check how the search index
 * answers queries on fields, permissions, account type and notification settings, and how sessions
 * made known to an ExpandableHttpSessionListener feed the logged-in users matcher. Others check
 * that login names are unique per login service regardless of case and that typed field values
 * come back with their types. The restart test runs UserManagerMain twice in separate JVMs over
 * one home directory and compares the lines each run prints.
 */
package com.inet.usersandgroups.api.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.authentication.base.LoginManager;
import com.inet.http.ExpandableHttpSessionListener;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.notification.NotificationSettings;
import com.inet.permissions.Permission;
import com.inet.persistence.TestPersistence;
import com.inet.process.TestServer;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.UserUpdateData;
import com.inet.usersandgroups.user.search.SearchTagActive;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The user accounts of the base user manager: kept in the persistence and found through its search index.
 */
public class UserManagerTest {

    /**
     * The manager of the test run, after the core plugin has registered its fields, group types and listeners.
     *
     * @return the manager
     * @throws Exception if the start fails
     */
    static UserManager manager() throws Exception {
        // TestPersistence and TestServer are called before getInstance so that the persistence and
        // the server exist when the manager starts; their results are not used.
        TestPersistence.get();
        TestServer.port();
        return UserManager.getInstance();
    }

    /**
     * Collects the IDs of a search result into a set, so tests can check membership without regard
     * to order or to other hits.
     */
    private static Set<GUID> ids( SearchResult<GUID> result ) {
        return result.getEntries().stream().map( SearchResultEntry::getId ).collect( Collectors.toSet() );
    }

    @Test
    public void accountsAreCreatedFoundChangedAndDeleted() throws Exception {
        UserManager manager = manager();
        List<String> events = new ArrayList<>();
        // The adapter records created, changed and before-deleted events as text, each with the
        // display name the listener sees at that event; the expected list at the end depends on
        // this order.
        UserEventListener listener = new UserEventAdapter() {
            @Override
            public void userAccountCreated( UserAccount userAccount ) {
                events.add( "created " + userAccount.getDisplayName() );
            }

            @Override
            public void userAccountChanged( UserAccount oldAccount, UserAccount newAccount ) {
                events.add( "changed " + newAccount.getDisplayName() );
            }

            @Override
            public void userAccountBeforeDeleted( UserAccount userAccount ) {
                events.add( "deleted " + userAccount.getDisplayName() );
            }
        };
        // The listener is registered for this test only. The finally block unregisters it so that
        // later tests do not append to this list.
        manager.registerListener( listener );
        try {
            // nanoTime keeps the login name unique among the accounts already in the persistence.
            String login = "erika" + System.nanoTime();
            GUID id = manager.createUserAccount( UserAccountType.Standard, new MutableUserData().put( UsersAndGroups.FIELD_DISPLAYNAME, "Erika Mustermann" ),
                                                 new LoginSettings( "system", login ) ).getID();
            assertEquals( "Erika Mustermann", manager.getUserAccount( id ).getDisplayName() );
            // The lookup by login ignores case, so the upper-cased name finds the same account.
            // The same name under the ldap service finds nothing, because the login belongs to the
            // system service.
            assertEquals( id, manager.findActiveUserAccount( login.toUpperCase(), "system" ).getID() );
            assertNull( manager.findActiveUserAccount( login, "ldap" ) );
            // A lower-case word of the display name finds the account through the search index.
            assertTrue( ids( manager.search( "mustermann", null, null, 100, null ) ).contains( id ) );

            // A single update both renames the account and adds a permission. Afterwards the index
            // must drop the old name and hold the new one.
            UserUpdateData update = new UserUpdateData();
            update.getUserData().put( UsersAndGroups.FIELD_DISPLAYNAME, "Erika Musterfrau" );
            update.getPermissionsToAdd().add( Permission.CONFIGURATION );
            manager.updateUserAccount( id, update );
            assertEquals( Set.of( Permission.CONFIGURATION ), manager.getUserAccount( id ).getPermissions() );
            assertFalse( ids( manager.search( "mustermann", null, null, 100, null ) ).contains( id ) );
            assertTrue( ids( manager.search( "musterfrau", null, null, 100, null ) ).contains( id ) );

            // Inside the scope the current account is the given one. Closing the scope through
            // try-with-resources resets it, so outside the scope the current ID is null.
            try( UserAccountScope scope = UserAccountScope.create( id ) ) {
                assertEquals( "Erika Musterfrau", manager.getCurrentUserAccount().getDisplayName() );
            }
            assertNull( manager.getCurrentUserAccountID() );

            // Once the account is inactive it is no longer found by its login, and getUserAccount
            // with false also returns null for it.
            manager.setUserAccountInactive( id );
            assertNull( manager.findActiveUserAccount( login, "system" ) );
            assertNull( manager.getUserAccount( id, false ) );
            manager.deleteUserAccount( id );
            assertNull( manager.getUserAccount( id ) );
            // Deletion also removes the login name from the index.
            assertTrue( manager.getSearchEngine().simpleSearch( new SearchCommand( "loginname", SearchTermOperator.Equals, login ) ).isEmpty() );
            // The list fixes the exact number and order of the events, so an operation that fires
            // one changed event more or fewer fails this assertion. Each entry shows the name the
            // listener saw at that moment.
            assertEquals( List.of( "created Erika Mustermann", "changed Erika Mustermann", "changed Erika Musterfrau", "changed Erika Musterfrau",
                                   "changed Erika Musterfrau", "deleted Erika Musterfrau" ), events );
        } finally {
            manager.unregisterListener( listener );
        }
    }

    @Test
    public void fieldsAreSearchedAndLoggedInUsersFound() throws Exception {
        UserManager manager = manager();
        IndexSearchEngine<GUID> engine = manager.getSearchEngine();
        // The settings are turned into a JSON string, and the stored value must come back as that
        // same string.
        String settings = new Json().toJson( new NotificationSettings( Map.of( "system", Map.of( "mail", true ) ), true ) );
        GUID ada = manager.createUserAccount( UserAccountType.Administrator, new MutableUserData().put( UsersAndGroups.FIELD_NOTIFICATIONSETTINGS, settings ) )
                          .getID();
        GUID bob = manager.createUserAccount( UserAccountType.Standard, new MutableUserData() ).getID();
        GUID cid = manager.createUserAccount( UserAccountType.Standard, new MutableUserData() ).getID();
        // bob is a standard account with the configuration permission and cid has neither. The OR
        // query below must therefore find ada by type and bob by permission, but not cid.
        manager.updateUserPermissions( bob, Set.of( Permission.CONFIGURATION ), Set.of() );
        assertEquals( settings, manager.getUserAccount( ada ).getValue( UsersAndGroups.FIELD_NOTIFICATIONSETTINGS ) );

        // as the notification manager finds the administrators and the notification generator the users of a group
        OrSearchExpression admins = new OrSearchExpression();
        admins.add( new SearchCondition( "permissions", SearchTermOperator.KeyEquals, Permission.CONFIGURATION.getKey() ) );
        admins.add( new SearchCondition( "useraccounttype", SearchTermOperator.Equals, UserAccountType.Administrator.name() ) );
        Set<GUID> found = engine.simpleSearch( new SearchCommand( admins ) );
        assertTrue( found.containsAll( Set.of( ada, bob ) ) && !found.contains( cid ) );
        // A search for system in the notification settings field finds only the account whose
        // settings name it.
        found = engine.simpleSearch( new SearchCommand( UsersAndGroups.FIELD_NOTIFICATIONSETTINGS.getKey(), SearchTermOperator.Equals, "system" ) );
        assertTrue( found.contains( ada ) && !found.contains( bob ) );

        // Making one active account inactive lowers getActiveIndexCount by exactly one, and a
        // search on the active tag no longer returns that account.
        int active = manager.getActiveIndexCount();
        manager.setUserAccountInactive( bob );
        assertEquals( active - 1, manager.getActiveIndexCount() );
        assertFalse( engine.simpleSearch( new SearchCommand( "active", SearchTermOperator.Equals, SearchTagActive.valueAsString( true ) ) ).contains( bob ) );

        // sessions used one minute and ten minutes ago, and one without login
        long now = System.currentTimeMillis();
        // ada's session was last used one minute ago and cid's ten minutes ago; the matcher is
        // expected to count ada and not cid. The third session has no login processor.
        List<HttpSession> sessions = List.of( session( manager.getNonSessionLoginProcessor( ada ), now - 60000 ),
                                              session( manager.getNonSessionLoginProcessor( cid ), now - 600000 ), session( null, now ) );
        ExpandableHttpSessionListener sessionListener = new ExpandableHttpSessionListener();
        // The listener learns of each session through sessionCreated. sessionDestroyed in the
        // finally block removes them again, so later tests see no extra logged-in users.
        sessions.forEach( s -> sessionListener.sessionCreated( new HttpSessionEvent( s ) ) );
        try {
            LoggedInUsersConditionTokenMatcher matcher = new LoggedInUsersConditionTokenMatcher();
            assertEquals( "Logged in users", matcher.getDisplayName() );
            // The matcher's expression runs through the same engine as any other search condition.
            found = engine.simpleSearch( new SearchCommand( matcher.createSearchExpression( null ) ) );
            assertTrue( found.contains( ada ) && !found.contains( cid ) );
        } finally {
            sessions.forEach( s -> sessionListener.sessionDestroyed( new HttpSessionEvent( s ) ) );
        }
    }

    /**
     * A session of the servlet container with the given login.
     */
    private static HttpSession session( com.inet.authentication.LoginProcessor loginProcessor, long lastAccessed ) {
        // The proxy answers only the HttpSession methods this test needs. Attributes live in a
        // local map and the last access time is fixed. hashCode and equals use identity, so each
        // session can serve as a key in hash-based collections. Every other method returns null.
        Map<String, Object> attributes = new HashMap<>();
        HttpSession session = (HttpSession)Proxy.newProxyInstance( UserManagerTest.class.getClassLoader(), new Class<?>[] { HttpSession.class },
                                                                   ( proxy, method, args ) -> {
                                                                       switch( method.getName() ) {
                                                                           case "getAttribute":
                                                                               return attributes.get( args[0] );
                                                                           case "setAttribute":
                                                                               return attributes.put( (String)args[0], args[1] );
                                                                           case "getLastAccessedTime":
                                                                               return lastAccessed;
                                                                           case "hashCode":
                                                                               return System.identityHashCode( proxy );
                                                                           case "equals":
                                                                               return proxy == args[0];
                                                                           default:
                                                                               return null;
                                                                       }
                                                                   } );
        // A session without a login processor gets no login attribute.
        if( loginProcessor != null ) {
            LoginManager.setLoginProcessor( session, loginProcessor );
        }
        return session;
    }

    @Test
    public void loginNamesAreUniqueAndMissingAccountsAreRefused() throws Exception {
        UserManager manager = manager();
        // nanoTime keeps the login name unique among existing accounts.
        String login = "max" + System.nanoTime();
        GUID max = manager.createUserAccount( UserAccountType.Standard, new MutableUserData(), new LoginSettings( "system", login ) ).getID();
        // The index count taken before the refused creation must equal the count after it, which
        // shows that the rejected account left no index entry.
        int count = manager.getIndexCount();
        // the same name of the same service, in other case: refused, and the new account is removed again
        assertThrows( IllegalArgumentException.class,
                      () -> manager.createUserAccount( UserAccountType.Standard, new MutableUserData(), new LoginSettings( "system", login.toUpperCase() ) ) );
        assertEquals( count, manager.getIndexCount() );
        // the same name with another service is another login
        GUID other = manager.createUserAccount( UserAccountType.Standard, new MutableUserData(), new LoginSettings( "ldap", login ) ).getID();
        // max has no conflicting login settings, because the ldap login with the same name does
        // not clash with its system login.
        assertTrue( manager.findConflictingLoginSettings( max ).isEmpty() );
        // Giving the ldap account the system login of max is refused as well, so updates keep
        // names unique just as creation does.
        assertThrows( IllegalArgumentException.class, () -> manager.updateLoginSettings( other, List.of( new LoginSettings( "system", login ) ), List.of() ) );

        manager.deleteUserAccount( other );
        // Once an account is deleted, every further operation on its ID is refused with
        // IllegalArgumentException, including a second delete.
        assertThrows( IllegalArgumentException.class, () -> manager.deleteUserAccount( other ) );
        assertThrows( IllegalArgumentException.class, () -> manager.updateUserData( other, new MutableUserData() ) );
        assertThrows( IllegalArgumentException.class, () -> manager.setUserAccountActive( other ) );
        // max is removed so that its login name does not remain for other tests.
        manager.deleteUserAccount( max );
    }

    @Test
    public void fieldValuesKeepTheirTypes() throws Exception {
        UserManager manager = manager();
        // These fields are used without being registered. The String field needs no value class,
        // while the other fields name theirs.
        UserField<String> text = new UserField<>( "test.text" );
        UserField<Integer> number = new UserField<>( "test.number", Integer.class );
        UserField<Long> time = new UserField<>( "test.time", Long.class );
        UserField<Boolean> flag = new UserField<>( "test.flag", Boolean.class );
        // The text holds a line break and quotes. 1L << 40 is 1099511627776, which is above the
        // int range. Together they check that the stored form keeps the escaping and the long
        // width.
        GUID id = manager.createUserAccount( UserAccountType.Standard, new MutableUserData().put( text, "line 1\nline \"2\"" ).put( number, 42 )
                                                                                           .put( time, 1L << 40 ).put( flag, true ) ).getID();
        UserAccount account = manager.getUserAccount( id );
        assertEquals( "line 1\nline \"2\"", account.getValue( text ) );
        assertEquals( Integer.valueOf( 42 ), account.getValue( number ) );
        assertEquals( Long.valueOf( 1L << 40 ), account.getValue( time ) );
        assertEquals( Boolean.TRUE, account.getValue( flag ) );

        // updateUserData with a field and a function reads the stored value and writes back the
        // function's result, so 42 becomes 43.
        manager.updateUserData( id, number, n -> n + 1 );
        // Putting null for a field removes its value, so it reads back as null.
        manager.updateUserData( id, new MutableUserData().put( flag, null ) );
        assertEquals( Integer.valueOf( 43 ), manager.getUserAccount( id ).getValue( number ) );
        assertNull( manager.getUserAccount( id ).getValue( flag ) );
        // a value of another type than the field's is refused
        @SuppressWarnings( { "rawtypes", "unchecked" } )
        MutableUserData wrong = new MutableUserData().put( (UserField)number, "43" );
        // The raw cast lets a String reach the Integer field at compile time; the manager refuses
        // the value when the update is made.
        assertThrows( IllegalArgumentException.class, () -> manager.updateUserData( id, wrong ) );
        manager.deleteUserAccount( id );
    }

    @Test
    public void aRestartFindsTheAccountsAgainAndTheVetoHoldsWhileTheIndexIsBuilt( @TempDir Path home ) throws Exception {
        // nanoTime keeps the login name unique among existing accounts.
        String login = "rita" + System.nanoTime();
        // The first process creates the account and prints the veto state during and after the
        // manager's start, followed by the new ID as its third line.
        List<String> first = run( home, "create", login );
        assertEquals( "vetoed while built: true", first.get( 0 ) );
        assertEquals( "vetoed after: false", first.get( 1 ) );
        String id = first.get( 2 );
        // the second process reads the accounts and the index that the first left
        List<String> second = run( home, "find", login );
        // The second process sees the veto again while it builds. It then finds the account by
        // login, with its name and age, by the full-text search for restart and by the condition
        // age 40 or more, and each search returns only this ID.
        assertEquals( List.of( "vetoed while built: true", "vetoed after: false", id + " Rita Restart 42", "[" + id + "]", "[" + id + "]" ), second );
    }

    /**
     * Run {@link UserManagerMain} in its own process.
     */
    private static List<String> run( Path home, String... args ) throws Exception {
        // The child's output and errors go to one log file in the temporary home. Only lines that
        // start with "> " are kept as results, with that marker cut off.
        File log = home.resolve( "log.txt" ).toFile();
        // The locations holding UserManagerMain and BaseUserManager are added to this JVM's class
        // path so that the child process can load both.
        String classPath = System.getProperty( "java.class.path" ) + File.pathSeparator + codeSource( UserManagerMain.class ) + File.pathSeparator
                           + codeSource( BaseUserManager.class );
        // Both runs of one test get the same user.home, which is the temporary directory of that
        // test.
        List<String> command = new ArrayList<>( List.of( System.getProperty( "java.home" ) + "/bin/java", "-cp", classPath,
                                                         "-Duser.home=" + home, UserManagerMain.class.getName() ) );
        command.addAll( List.of( args ) );
        Process process = new ProcessBuilder( command ).redirectErrorStream( true ).redirectOutput( log ).start();
        // waitFor with a timeout returns false if the process is still running after 120 seconds,
        // and that fails the test.
        assertTrue( process.waitFor( 120, TimeUnit.SECONDS ) );
        List<String> lines = Files.readAllLines( log.toPath() ).stream().filter( l -> l.startsWith( "> " ) ).map( l -> l.substring( 2 ) )
                                  .collect( Collectors.toList() );
        // A non-zero exit fails the test with the whole log as its message; UserManagerMain ends
        // with System.exit(0).
        assertEquals( 0, process.exitValue(), Files.readString( log.toPath() ) );
        return lines;
    }

    private static String codeSource( Class<?> type ) throws Exception {
        // The code source location is turned into a file path through its URI, so any escaped
        // characters in the location are decoded.
        return new File( type.getProtectionDomain().getCodeSource().getLocation().toURI() ).getPath();
    }
}
