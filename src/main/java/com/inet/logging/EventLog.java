package com.inet.logging;

import com.inet.annotations.InternalApi;
import com.inet.cache.shutdown.ShutdownFinalizer;
import com.inet.cache.shutdown.ShutdownManager;
import com.inet.persistence.EventLogPersistence;
import com.inet.persistence.MaintenanceMode;
import com.inet.persistence.MaintenanceModeListener;
import com.inet.persistence.Persistence;
import com.inet.plugin.ServerPluginManager;
import com.inet.thread.EventDispatcher;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides a time based log where each entry has an event associated.
 *
 * @param <EVENT> enum the represents the possible events of this log
 */
@InternalApi
public class EventLog<EVENT extends Enum<?>> {

    /**
     * Registry of all logs by name, so name uniqueness can be checked and every persistence closed
     * on shutdown or maintenance. Equality is by name only, so two instances with the same name
     * count as one entry.
     */
    private static final Set<EventLog<?>> instances = ConcurrentHashMap.newKeySet();

    @Nonnull
    private final String name;

    /**
     * Each log dispatches only to itself. Writes go through the dispatcher so the caller does not
     * block on persistence.
     */
    private final EventDispatcher<EventLog<?>> dispatcher = new EventDispatcher<>(false);

    private EventLogPersistence persistence;

    static {
        // On server shutdown and on entering maintenance mode, every open persistence is closed
        // and reset to null. A later write then reopens it lazily.
        ShutdownManager.add(new ShutdownFinalizer()
        {
            @Override
            public void onShutdown()
            {
                closePersistences();
            }

            @Override
            public int order()
            {
                return 100;
            }
        });
        MaintenanceMode.addListener(new MaintenanceModeListener()
        {
            @Override
            public void shutdown()
            {
                closePersistences();
            }

            @Override
            public int order()
            {
                return 100;
            }
        });
    }

    /**
     * Create and store a new event log. Use the given name to access the event log. The name must be unique.
     *
     * @param name unique name
     * @return a new eventlog instance
     * @throws IllegalStateException if an eventlog with the given name already exists
     */
    @Nonnull
    public static <EVENT extends Enum<?>> EventLog<EVENT> register(@Nonnull String name)
    {
        // The instance is built before the check because contains() compares by name through
        // equals/hashCode. The check and the add are two separate steps, so two concurrent
        // registrations of one name can both pass.
        EventLog<EVENT> eventLog = new EventLog<>(name);
        if (instances.contains(eventLog)) {
            throw new IllegalStateException("Duplicate event log: " + name);
        }
        instances.add(eventLog);
        return eventLog;
    }

    /*
     * Close all persistences of individual EventLogs
     */
    private static void closePersistences()
    {
        for (EventLog<?> eventLog : instances) {
            // The field is cleared before close(), so a failing close still leaves the log with no
            // persistence. The next write then reopens a fresh one and never reuses the failed
            // one. The lock waits for a write in progress.
            EventLogPersistence eventLogPersistence;
            synchronized (eventLog) {
                eventLogPersistence = eventLog.persistence;
                eventLog.persistence = null;
            }
            try {
                if (eventLogPersistence != null) {
                    eventLogPersistence.close();
                }
            } catch (Exception e) {
                // An error while closing one log is only logged, and the loop goes on with the
                // remaining logs.
                LogManager.getConfigLogger().error(e);
            }
        }
    }

    /*
     * Create a new log with the given name.
     * @param name the name of the event log
     */
    private EventLog(@Nonnull String name)
    {
        Objects.requireNonNull(name);
        this.name = name;
        // The log registers itself as the only listener of its own dispatcher. That is how log()
        // reaches writeEvent().
        this.dispatcher.registerListener(this);
    }

    /**
     * Log an event. The current user is selected according to {@link UserManager} if
     * available.
     *
     * @param event the event to log as enum
     * @param message an log message
     * @param data optional data or any other text
     * @param extraColumns optional extra columns
     */
    public void log(@Nonnull EVENT event,
                    @Nullable String message,
                    @Nullable String data,
                    Object... extraColumns)
    {
        UserAccount userAccount;
        try {
            // If the user manager is not available or fails, the event is logged with no user
            // rather than being lost.
            userAccount = UserManager.getInstance().getCurrentUserAccount();
            // The privileged internal account is recorded as no user.
            if (userAccount != null && userAccount.getID() == UserManager.PRIVILEGED_ACCOUNT_ID) {
                userAccount = null;
            }
        } catch (Throwable e) {
            userAccount = null;
        }
        log(event, userAccount, message, data, extraColumns);
    }

    /**
     * Log an event with the given user account.
     *
     * @param event the event to log as enum
     * @param userAccount the user account to add or null if not logged in
     * @param message an log message
     * @param data optional data or any other text
     * @param extraColumns optional extra columns
     */
    public void log(@Nonnull EVENT event,
                    @Nullable UserAccount userAccount,
                    @Nullable String message,
                    @Nullable String data,
                    Object... extraColumns)
    {
        // The entry's timestamp is taken here, when log() is called, not when the dispatcher
        // writes it later.
        EventData eventData = new EventData();
        eventData.timeMillis = System.currentTimeMillis();
        eventData.account = userAccount;
        eventData.event = event.name();
        eventData.message = message;
        eventData.data = data;
        eventData.extraColumns = extraColumns;
        // The dispatcher runs writeEvent on this log with the captured data. extraColumns is
        // stored as the caller's array.
        dispatcher.dispatchEvent(eventLog -> eventLog.writeEvent(eventData));
    }

    /*
     * Write one event to the persistence. Log errors
     */
    private synchronized void writeEvent(@Nonnull EventData data)
    {
        try {
            if (persistence == null) {
                // wait until the core plugin is known
                for (int i = 0; i < 100 && ServerPluginManager.getInstance().getCorePluginId() == null; i++) {
                    Thread.sleep(100);
                }
                persistence = Persistence.getInstance().getEventLogPersistence(name);
            }
            // Any failure here, including a null persistence or an interrupted sleep, is caught
            // and logged, and the event is dropped. Because the field stays null, the next write
            // tries again.
            persistence.write(data);
        } catch (Throwable e) {
            LogManager.getConfigLogger().error(e);
        }
    }

    /**
     * Equality and hash use the name only. The register() duplicate check depends on this.
     */
    @Override
    public int hashCode()
    {
        return name.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        EventLog<?> other = (EventLog<?>)obj;
        return name.equals(other.name);
    }

    /**
     * Representation of one event.
     */
    public static class EventData
    {

        private long timeMillis;

        private UserAccount account;

        private String event;

        private String message;

        private String data;

        private Object[] extraColumns;

        /**
         * Get the time of the event
         * @return the time in milliseconds
         */
        public long getTimeMillis()
        {
            return timeMillis;
        }

        /**
         * Get the user of the event
         * @return the user as {@link UserAccount}
         */
        public UserAccount getAccount()
        {
            return account;
        }

        /**
         * Get the name of the event
         * @return the event name as string
         */
        public String getEvent()
        {
            return event;
        }

        /**
         * Get the message
         * @return the message
         */
        public String getMessage()
        {
            return message;
        }

        /**
         * Get the user data
         * @return the data as string
         */
        public String getData()
        {
            return data;
        }

        /**
         * Get the extra column
         * @return the extra column as array
         */
        public Object[] getExtraColumns()
        {
            return extraColumns;
        }
    }
}
