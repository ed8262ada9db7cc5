package com.inet.notification;

import com.inet.classloader.I18nMessages;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;

/**
 * Manager for notifications.
 */
public class NotificationManager {

    private static volatile NotificationManager  instance;
    /**
     * Only generators here count as active. runGenerator tasks do nothing once their id has been
     * removed.
     */
    private ConcurrentHashMap<GUID, NotificationGenerator> generators = new ConcurrentHashMap<>();
    private NotificationTimer timer = new NotificationTimer();
    private NotificationGeneratorCache generatorCache;


    /** reference to I18n for this plugin */
    public final static I18nMessages            I18N                 = new I18nMessages( "com.inet.notification.i18n.Notification",
                                                                                         NotificationManager.class );

    /**
     * Standard implementation of the NotificationManager.
     */
    private NotificationManager() {
        generatorCache = new NotificationGeneratorCache();
    }

    /**
     * Get a singleton instance.
     * 
     * @return the instance, never null
     */
    public static NotificationManager getInstance() {
        // Double-checked lazy creation of the singleton.
        if (instance == null) {
            synchronized (NotificationManager.class) {
                if (instance == null) {
                    instance = new NotificationManager();
                }
            }
        }
        return instance;
    }

    /**
     * Send the given notification to the addressee.
     * 
     * @param addressee the GUID of the user that shall receive the notification
     * @param notification the notification to send
     */
    public void sendNotification( GUID addressee, Notification notification ) {
        // Direct sends also go to web dispatchers; generated notifications do not (see
        // runGenerator).
        deliverNotification( addressee, notification, true );
    }

    private void deliverNotification( GUID addressee, Notification notification, boolean deliverWebNotifications ) {
        List<NotificationDispatcher> dispatchers = ServerPluginManager.getInstance().get( NotificationDispatcher.class );
        if (dispatchers.isEmpty()) {
            return;
        }
        UserAccount acc = UserManager.getInstance().getUserAccount( addressee );
        // A missing or inactive account receives nothing on any channel.
        if (acc == null || !acc.isActive()) {
            // do not send any notifications to non existing or disabled users
            return;
        }

        String settingsValue = acc.getValue( UsersAndGroups.FIELD_NOTIFICATIONSETTINGS );
        // Used when the user has no stored settings or they fail to parse, so the user falls back
        // to the dispatcher defaults.
        NotificationSettings settings = new NotificationSettings( null, true );
        if (!StringFunctions.isEmpty( settingsValue )) {
            try {
                settings = new Json().fromJson( settingsValue, NotificationSettings.class );
            } catch (JsonException e) {
                // ignore and use default (activated)
            }
        }
        Map<String, Map<String, Boolean>> activeStatesMap = settings.getActiveStatesMap();
        for (NotificationDispatcher dispatcher : dispatchers) {
            if (dispatcher.isForWebNotifications() && !deliverWebNotifications) {
                continue;
            }
            Boolean isActive = null;
            // The user setting is looked up by grouping key and then by dispatcher extension name.
            // Any missing level leaves isActive null.
            if (notification.getGroupingKey() != null && activeStatesMap != null) {
                Map<String, Boolean> dispatcherMap = activeStatesMap.get( notification.getGroupingKey() );
                if (dispatcherMap != null) {
                    isActive = dispatcherMap.get( dispatcher.getExtensionName() );
                }
            }
            // no user setting: use the default of the dispatcher type
            if (isActive == null) {
                if (dispatcher.isForWebNotifications()) {
                    if (notification.getGroupingKey() != null) {
                        NotificationGroup notificationGroup = null;
                        try {
                            // An unknown group makes this throw IllegalStateException. It is
                            // caught, and the web default is then on.
                            notificationGroup = ServerPluginManager.getInstance().getSingleInstanceByName( NotificationGroup.class, notification.getGroupingKey(),
                                    false );
                        } catch (IllegalStateException e) {
                            // ignore, no such group
                        }
                        if (notificationGroup != null) {
                            isActive = notificationGroup.isDefaultActiveForWebnotifications();
                        } else {
                            isActive = Boolean.TRUE;
                        }
                    } else {
                        isActive = Boolean.TRUE;
                    }
                } else {
                    //false for external dispatchers
                    isActive=Boolean.FALSE;
                }
            }

            if (!isActive.booleanValue()) {
                continue;
            }
            try {
                dispatcher.dispatchNotification( addressee, notification );
            } catch (Throwable t) {
                LogManager.getApplicationLogger().error( t );
            }
        }

    }

    /**
     * Return the set of IDs of all currently active Generators.
     * 
     * @return Set of IDs of all currently active Generators.
     */
    public Set<GUID> getActiveGeneratorIds() {
        // Returns a copy, so callers cannot change the registry.
        return new HashSet<>( generators.keySet() );
    }

    /**
     * Get a generator for the given id.
     * 
     * @param guid the id of the generator
     * @return the generator if active, otherwise null
     */
    public NotificationGenerator getGenerator( GUID guid ) {
        return generators.get( guid );
    }

    /**
     * Get instance of {@link NotificationGeneratorCache} to manage evaluated generators.
     * 
     * @return instance of {@link NotificationGeneratorCache}
     */
    public NotificationGeneratorCache getNotificationGeneratorCache() {
        return generatorCache;
    }

    /**
     * Register a NotificationGenerator with this Manager and start it.
     * 
     * @param generator Instance of a NotificationGenerator
     */
    public void registerGenerator( @Nonnull NotificationGenerator generator ) {
        // Registering again with the same period key does nothing. A changed key first unregisters
        // the generator, which also clears its cache.
        NotificationGenerator registered = generators.get( generator.getId() );
        if (registered != null) {
            if (Objects.equals( registered.getPeriodKey(), generator.getPeriodKey() )) {
                return;
            }
            unregisterGenerator( generator.getId() );
        }
        if (generator instanceof TimedGenerator) {
            // Timed generators run only when their StartTask fires; others run once right away.
            timer.scheduleTimedGenerator( (NotificationGenerator & TimedGenerator)generator );
        } else {
            runGenerator( generator );
        }

    }

    /**
     * Unregister the generator.
     * 
     * @param guid the permanent id of the generator
     */
    public void unregisterGenerator( @Nonnull GUID guid ) {
        timer.unregisterTimedGenerator( guid );
        removeGenerator( guid );
    }

    /**
     * Clear the current state of the generator.
     * 
     * @param guid the permanent id of the generator
     */
    public void clearGeneratorState( @Nonnull GUID guid ) {
        generatorCache.clearGeneratorCache( guid );
    }

    /**
     * Registers the generator and runs it asynchronously on the common pool. Only the external
     * cache type is checked, because web dispatchers are skipped here.
     */
    void runGenerator( @Nonnull NotificationGenerator generator ) {
        generators.put( generator.getId(), generator );

        ForkJoinPool.commonPool().execute( () -> {
            // test that the generator is still active
            if (!generators.containsKey( generator.getId() )) {
                return;
            }
            Set<GUID> allUsers = generator.filterUserIdsByGroupingKey();
            Set<GUID> targetUsers = generator.getTargetUserIds( allUsers );
            Set<GUID> setEvaluatedTo = new HashSet<>();
            if (targetUsers != null) {
                for (GUID targetUser : targetUsers) {
                    if (!generatorCache.isEvaluated( generator, targetUser, NotificationGeneratorCache.DispatcherType.external )) {
                        setEvaluatedTo.add( targetUser );
                        // The scope makes the target user current while createNotification runs,
                        // which matters for generators limited to the current user.
                        try (UserAccountScope uas = UserAccountScope.create( targetUser )) {
                            Notification notification = generator.createNotification();
                            notification.setFromGenerator( true );
                            // Giving the notification the generator id lets all of its
                            // notifications share one id.
                            notification.setId( generator.getId() );
                            notification.setGroupingKey( generator.getGroupingKey() );
                            deliverNotification( targetUser, notification,false );
                        }
                    } else {
                        // do not send a notification again for this generator
                    }

                }
            }
            // Users are marked evaluated only after the loop, in one batch. A failure mid-loop
            // leaves them unmarked.
            if (!setEvaluatedTo.isEmpty()) {
                generatorCache.setGeneratorEvaluated( generator.getId(), setEvaluatedTo, NotificationGeneratorCache.DispatcherType.external );
            }
        } );
    }

    /**
     * Remove a generator and clear the state of it.
     * 
     * @param generatorId id of generator
     */
    void removeGenerator( @Nonnull GUID generatorId ) {
        if (generators.remove( generatorId ) == null) {
            return;
        }

        // Clearing the cache runs only when the generator was actually registered.
        clearGeneratorState( generatorId );
    }

    /**
     * Send the given notification to all administrators. This implies all users with permissions or in grouptype admin.
     * 
     * @param notification the notification to send
     */
    public void sendNotificationToAllAdministrators( @Nonnull Notification notification) {
        UserGroupManager ugm = UserGroupManager.getInstance();
        UserGroupInfo allUsers = ugm.getGroup( UsersAndGroups.GROUP_ALLUSERS );
        // When permissions are disabled, or every user already has configuration permission,
        // nobody is notified.
        boolean semalessPermission = !SystemPermissionChecker.SYSTEMPERMISSION_ENABLED.get()
                || allUsers.getPermissions().contains( Permission.CONFIGURATION );
        if (semalessPermission) {
            return;
        }
        Set<GUID> admins = new HashSet<>();
        SearchCommand command;
        {
            command = buildAdminSearch( true );
            Set<GUID> adminGroups = ugm.getSearchEngine().simpleSearch( command );
            for (GUID adminGroup : adminGroups) {
                UserGroupInfo group = ugm.getGroup( adminGroup );
                if (group != null) {
                    // Group members and directly matched users are merged into one set, so each
                    // administrator is notified once.
                    admins.addAll( group.getMemberIDs() );
                }
            }
        }

        {
            UserManager um = UserManager.getInstance();
            command = buildAdminSearch( false );
            admins.addAll( um.getSearchEngine().simpleSearch( command ) );
        }
        for (GUID user : admins) {
            sendNotification( user, notification );
        }
    }

    private SearchCommand buildAdminSearch( boolean groups ) {
        OrSearchExpression expression = new OrSearchExpression();
        if (groups) {
            expression.add( new SearchCondition( "permissions", SearchCondition.SearchTermOperator.KeyEquals,
                    Permission.CONFIGURATION.getKey() ) );
            expression.add( new SearchCondition( "grouptype", SearchCondition.SearchTermOperator.Equals,
                    UsersAndGroups.GROUPTYPE_ADMIN.getName() ) );
        } else {
            expression.add( new SearchCondition( "permissions", SearchCondition.SearchTermOperator.KeyEquals,
                    Permission.CONFIGURATION.getKey() ) );
            expression.add( new SearchCondition( "useraccounttype", SearchCondition.SearchTermOperator.Equals,
                    UserAccountType.Administrator.name() ) );
        }
        return new SearchCommand( expression );
    }

}
