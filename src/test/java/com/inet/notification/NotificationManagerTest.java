package com.inet.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.http.websocket.TestClient;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.notification.NotificationGeneratorCache.DispatcherType;
import com.inet.notification.search.SearchTagExternalDispatcher;
import com.inet.persistence.TestPersistence;
import com.inet.plugin.ServerPluginManager;
import com.inet.process.TestServer;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Notifications in the running server: sent to users through the dispatchers that their settings switch on (the web
 * one pushes them to the web clients, the server log writes the lines read here), made by generators once per user
 * and period, and the users found by the groups of notifications they switched on for an external dispatcher.
 */
public class NotificationManagerTest {

    /**
     * A ping answered by this pong before any other event shows that no notification was pushed to
     * that client.
     */
    private static final String       PONG = "{\"event\":\"pong\",\"data\":null}";

    /**
     * The lines of the server log dispatcher.
     */
    private static final List<String> LOG  = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        TestPersistence.get();
        TestServer.port();
        LogManager.addLoggingPreparer( event -> {
            // Only messages of the "Notification" logger are the log dispatcher's lines.
            if( "Notification".equals( event.getLoggerName() ) ) {
                LOG.add( String.valueOf( event.getMessage() ) );
            }
        } );
    }

    @Test
    public void notificationsReachUsersAndAdministratorsThroughTheDispatchersTheySwitchedOn() throws Exception {
        NotificationManager manager = NotificationManager.getInstance();
        GUID ann = user( UserAccountType.Standard, "{\"system\":{\"log\":true}}" );
        GUID ben = user( UserAccountType.Standard, "{\"system\":{\"web\":false}}" );
        GUID ada = user( UserAccountType.Administrator, "{\"system\":{\"log\":true}}" );
        try( TestClient annWeb = client( "notify1", ann ); TestClient benWeb = client( "notify2", ben ) ) {
            Notification hello = new Notification( "Hello", "Ann" );
            manager.sendNotification( ann, hello );
            // the web is on by default, the log is switched on
            String event = annWeb.next();
            assertTrue( event.startsWith( "{\"event\":\"notification\",\"data\":{\"title\":\"Hello\",\"message\":\"Ann\",\"id\":\"" + hello.getId() + "\"" ), event );
            assertTrue( LOG.contains( line( ann, "system", "Hello", "Ann" ) ) );
            // the web is switched off, the log is off by default
            manager.sendNotification( ben, new Notification( "Hello", "Ben" ) );
            // The pong coming next proves nothing was pushed to ben.
            assertEquals( PONG, benWeb.send( "{\"event\":\"ping\"}" ) );
            assertFalse( LOG.contains( line( ben, "system", "Hello", "Ben" ) ) );
        }
        // Only administrators get this, so ada has the line and ann does not.
        manager.sendNotificationToAllAdministrators( new Notification( "Admins", "only" ) );
        assertTrue( LOG.contains( line( ada, "system", "Admins", "only" ) ) );
        assertFalse( LOG.contains( line( ann, "system", "Admins", "only" ) ) );
    }

    @Test
    public void aGeneratorNotifiesEachTargetUserOncePerPeriod() throws Exception {
        NotificationManager manager = NotificationManager.getInstance();
        GUID ann = user( UserAccountType.Standard, "{\"reports\":{\"log\":true}}" );
        GUID ben = user( UserAccountType.Standard, "{\"reports\":{\"web\":true},\"other\":{\"log\":true}}" );
        GUID cid = user( UserAccountType.Standard, "{\"reports\":{\"log\":true}}" );
        TestGenerator generator = new TestGenerator( GUID.generateNew(), "reports", "p1", ann, ben );
        manager.registerGenerator( generator );
        // The generator runs asynchronously; the cache marking ann as evaluated signals it has
        // finished for her.
        waitFor( () -> manager.getNotificationGeneratorCache().isUserEvaluatedForGeneratorId( generator.getId(), ann, DispatcherType.external ) );
        // created in the scope of the user; ben has not switched the group on for an external dispatcher
        assertTrue( LOG.contains( line( ann, "reports", "Generated", "for " + ann ) ) );
        // Only reports:web is switched on for ben, and web is not an external dispatcher, so ben
        // is never offered.
        assertFalse( generator.offered.contains( ben ) );

        // registered or run again in the same period, only the new target is notified
        manager.registerGenerator( generator );
        generator.targets.add( cid );
        manager.runGenerator( generator );
        waitFor( () -> manager.getNotificationGeneratorCache().isUserEvaluatedForGeneratorId( generator.getId(), cid, DispatcherType.external ) );
        // Exactly one line for ann, despite the second register and run.
        assertEquals( 1, LOG.stream().filter( line( ann, "reports", "Generated", "for " + ann )::equals ).count() );
        assertTrue( LOG.contains( line( cid, "reports", "Generated", "for " + cid ) ) );
        // the notified users are kept in the persistence
        assertTrue( new NotificationGeneratorCache().isUserEvaluatedForGeneratorId( generator.getId(), cid, DispatcherType.external ) );

        // a new period notifies again
        manager.registerGenerator( new TestGenerator( generator.getId(), "reports", "p2", ann ) );
        waitFor( () -> LOG.stream().filter( line( ann, "reports", "Generated", "for " + ann )::equals ).count() == 2 );
        waitFor( () -> manager.getNotificationGeneratorCache().isUserEvaluatedForGeneratorId( generator.getId(), ann, DispatcherType.external ) );
        // unregistered, it is no longer active and its users are forgotten
        manager.unregisterGenerator( generator.getId() );
        assertFalse( manager.getActiveGeneratorIds().contains( generator.getId() ) );
        assertFalse( new NotificationGeneratorCache().isUserEvaluatedForGeneratorId( generator.getId(), ann, DispatcherType.external ) );
    }

    @Test
    public void usersAreFoundByTheGroupsTheySwitchedOnForAnExternalDispatcher() throws Exception {
        GUID ann = user( UserAccountType.Standard, "{\"news\":{\"log\":true,\"web\":true}}" );
        GUID ben = user( UserAccountType.Standard, "{\"news\":{\"log\":false,\"web\":true}}" );
        GUID cid = user( UserAccountType.Standard, null );
        SearchCommand news = new SearchCommand( SearchTagExternalDispatcher.KEY, SearchTermOperator.Equals, "news" );
        assertEquals( Set.of( ann ), found( news, ann, ben, cid ) );
        UserManager.getInstance().updateUserData( ben, new MutableUserData().put( UsersAndGroups.FIELD_NOTIFICATIONSETTINGS, settings( "{\"news\":{\"log\":true}}" ) ) );
        assertEquals( Set.of( ann, ben ), found( news, ann, ben, cid ) );
    }

    @Test
    public void keylessGeneratorsPassedPeriodsPermissionsAndGroupsDisabledForTheWeb() throws Exception {
        NotificationManager manager = NotificationManager.getInstance();
        GUID ann = user( UserAccountType.Standard, "{\"system\":{\"log\":true}}" );
        GUID ada = user( UserAccountType.Administrator, "{\"system\":{\"log\":true}}" );

        // a generator without grouping key makes system notifications for the users who switched them on
        TestGenerator keyless = new TestGenerator( GUID.generateNew(), null, "p1", ann );
        manager.registerGenerator( keyless );
        waitFor( () -> LOG.contains( line( ann, "system", "Generated", "for " + ann ) ) );
        manager.unregisterGenerator( keyless.getId() );

        // a period that has passed is not scheduled
        long now = System.currentTimeMillis();
        // Start and end both lie in the past, so no period key is set.
        AdminReminder passed = new AdminReminder( new Times( now - 2000, now - 1000 ) );
        manager.registerGenerator( passed );
        assertNull( passed.getPeriodKey() );
        // a running period notifies the administrators among the users and ends
        AdminReminder running = new AdminReminder( new Times( now, now + 1500 ) );
        manager.registerGenerator( running );
        // The period key is start and end joined by "-", e.g. 1000 and 2500 give "1000-2500".
        assertEquals( now + "-" + (now + 1500), running.getPeriodKey() );
        waitFor( () -> LOG.contains( line( ada, "system", "Reminder", "for " + ada ) ) );
        // With its queue empty there is no next period, so the generator ends.
        waitFor( () -> !manager.getActiveGeneratorIds().contains( running.getId() ) );
        assertFalse( LOG.contains( line( ann, "system", "Reminder", "for " + ann ) ) );
        assertFalse( manager.getActiveGeneratorIds().contains( passed.getId() ) );
        try( UserAccountScope scope = UserAccountScope.create( ada ) ) {
            assertTrue( running.isForCurrentUser() );
        }
        try( UserAccountScope scope = UserAccountScope.create( ann ) ) {
            assertFalse( running.isForCurrentUser() );
        }

        // the web is off by default for a group that says so, and on for a group that nobody registered
        ServerPluginManager.getInstance().register( NotificationGroup.class, new QuietGroup() );
        GUID dan = user( UserAccountType.Standard, null );
        try( TestClient danWeb = client( "notify3", dan ) ) {
            Notification quiet = new Notification( "Quiet", "x" );
            quiet.setGroupingKey( "quiet" );
            manager.sendNotification( dan, quiet );
            // The pong arriving first shows the quiet notification was not pushed.
            assertEquals( PONG, danWeb.send( "{\"event\":\"ping\"}" ) );
            Notification unknown = new Notification( "Unknown", "y" );
            unknown.setGroupingKey( "nosuchgroup" );
            manager.sendNotification( dan, unknown );
            // With no registered group the web stays on, so this one arrives.
            assertTrue( danWeb.next().contains( "\"title\":\"Unknown\"" ) );
        }
    }

    @Test
    public void aTimedGeneratorUnregisteredWhileItsPeriodEndsIsNotScheduledAgain() throws Exception {
        NotificationManager manager = NotificationManager.getInstance();
        long now = System.currentTimeMillis();
        // The first ask gives the first period. The second, at its end near now + 200, unregisters
        // and returns the second period. A third ask would come near now + 400.
        Quitter quitter = new Quitter( new Times( now, now + 200 ), new Times( now + 300, now + 400 ) );
        manager.registerGenerator( quitter );
        waitFor( () -> quitter.asked.get() == 2 );
        // Waits past the end of the second period, so any further scheduling would have asked a
        // third time.
        Thread.sleep( 500 );
        assertEquals( 2, quitter.asked.get() );
        assertFalse( manager.getActiveGeneratorIds().contains( quitter.getId() ) );
    }

    /**
     * Create a user.
     *
     * @param type the account type
     * @param states the active states of the dispatchers by grouping key as JSON, or null for no settings
     * @return the ID
     */
    private static GUID user( UserAccountType type, String states ) {
        MutableUserData data = new MutableUserData();
        // Without states the user keeps the default dispatcher states.
        if( states != null ) {
            data.put( UsersAndGroups.FIELD_NOTIFICATIONSETTINGS, settings( states ) );
        }
        return UserManager.getInstance().createUserAccount( type, data ).getID();
    }

    private static String settings( String states ) {
        return "{\"activeStatesMap\":" + states + ",\"active\":true}";
    }

    /**
     * Connect a web client that is logged in as the user.
     */
    private static TestClient client( String pollingID, GUID user ) throws Exception {
        TestClient client = new TestClient( "/websocket?id=" + pollingID );
        WebSocketEventHandler handler = WebSocketEventHandler.getInstance();
        // The server registers the connection under the polling id asynchronously, so this waits
        // for it.
        waitFor( () -> handler.getConnection( pollingID ) != null );
        // Logs the connection's session in as the user, so notifications for that user reach this
        // client.
        LoginManager.setLoginProcessor( handler.getConnection( pollingID ).getActiveHttpSession(), new LoginProcessor() {
            @Override
            public GUID getUserAccountID() {
                return user;
            }
        } );
        return client;
    }

    /**
     * The line of the server log dispatcher for a notification.
     */
    private static String line( GUID user, String groupingKey, String title, String message ) {
        // Must match the log dispatcher's format exactly, since tests compare whole lines.
        return "Notification for " + user + " [" + groupingKey + "]: " + title + " - " + message;
    }

    private static Set<GUID> found( SearchCommand command, GUID... among ) {
        Set<GUID> found = new HashSet<>( UserManager.getInstance().getSearchEngine().simpleSearch( command ) );
        // Limits the result to the given users, since users from other tests stay in the same
        // store.
        found.retainAll( Arrays.asList( among ) );
        return found;
    }

    private static void waitFor( BooleanSupplier condition ) throws InterruptedException {
        // Waits at most 100 × 50 ms = 5 s. The final assert fails if the condition never became
        // true.
        for( int i = 0; i < 100 && !condition.getAsBoolean(); i++ ) {
            Thread.sleep( 50 );
        }
        assertTrue( condition.getAsBoolean() );
    }

    /**
     * Notifies the targets among the users that it is offered, made in their scope.
     */
    private static class TestGenerator extends NotificationGenerator {

        private final GUID   id;

        private final String groupingKey;

        private final String periodKey;

        /**
         * Concurrent sets, since the manager calls the generator on its own threads while the test
         * changes the targets.
         */
        final Set<GUID>      targets = ConcurrentHashMap.newKeySet();

        final Set<GUID>      offered = ConcurrentHashMap.newKeySet();

        TestGenerator( GUID id, String groupingKey, String periodKey, GUID... targets ) {
            this.id = id;
            this.groupingKey = groupingKey;
            this.periodKey = periodKey;
            this.targets.addAll( Arrays.asList( targets ) );
        }

        @Override
        public GUID getId() {
            return id;
        }

        @Override
        public String getGroupingKey() {
            return groupingKey;
        }

        @Override
        public String getPeriodKey() {
            return periodKey;
        }

        @Override
        public boolean isForCurrentUser() {
            return false;
        }

        @Override
        public Notification createNotification() {
            return new Notification( "Generated", "for " + UserManager.getInstance().getCurrentUserAccountID() );
        }

        @Override
        public Set<GUID> getTargetUserIds( Set<GUID> userIds ) {
            // Records who the manager offered, so the test can see who was left out.
            offered.addAll( userIds );
            Set<GUID> result = new HashSet<>( userIds );
            result.retainAll( targets );
            return result;
        }
    }

    /**
     * A timed generator for the administrators, in the given periods.
     */
    private static class AdminReminder extends PermissionNotificationGenerator implements TimedGenerator {

        private final GUID        id = GUID.generateNew();

        private final Queue<Times> times;

        AdminReminder( Times... times ) {
            this.times = new ConcurrentLinkedQueue<>( Arrays.asList( times ) );
        }

        @Override
        public GUID getId() {
            return id;
        }

        @Override
        public Times getNextTimes() {
            // poll hands out each period once and gives null when none are left.
            return times.poll();
        }

        @Override
        public Notification createNotification() {
            return new Notification( "Reminder", "for " + UserManager.getInstance().getCurrentUserAccountID() );
        }
    }

    /**
     * A timed generator that unregisters itself while the task at the end of its first period asks for the next one.
     */
    private static class Quitter extends AdminReminder {

        final AtomicInteger asked = new AtomicInteger();

        Quitter( Times... times ) {
            super( times );
        }

        @Override
        public Times getNextTimes() {
            if( asked.incrementAndGet() == 2 ) {
                NotificationManager.getInstance().unregisterGenerator( getId() );
            }
            return super.getNextTimes();
        }
    }

    /**
     * A group whose notifications are not shown on the web unless the user switches them on.
     */
    private static class QuietGroup implements NotificationGroup {

        @Override
        public String getExtensionName() {
            return "quiet";
        }

        @Override
        public LocalizedKey getParentGroup() {
            return null;
        }

        @Override
        public String getDisplayName() {
            return "Quiet";
        }

        @Override
        public URL getIconURL() {
            return null;
        }

        @Override
        public boolean isDefaultActiveForWebnotifications() {
            return false;
        }
    }
}
