package com.inet.notification;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.thread.ThreadUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps, per generator and dispatcher type, the users already notified in the current period, plus
 * the period key that period belongs to. Both are persisted so a restart does not resend
 * notifications.
 */
@InternalApi
public class NotificationGeneratorCache {

    @InternalApi
    public enum DispatcherType {
        web, external
    }

    /**
     * Filled on demand from persistence by getEvaluatedMap. A present key with an empty set means
     * the generator was loaded and has no evaluated users yet. Concurrent, because different
     * generators change them under different per-generator locks.
     */
    private Map<GUID, Set<GUID>> externalEvaluated = new ConcurrentHashMap<>();
    private Map<GUID, Set<GUID>> webEvaluated = new ConcurrentHashMap<>();
    /**
     * Maps generator id to its last seen period key. It is guarded by its own monitor, not the
     * per-generator semaphore.
     */
    private Map<GUID, String> periodKeys = new HashMap<>();

    private PersistenceEntry storage;

    /**
     * Create the module that stores evaluated user ids for each notification generator. Restores evaluation period keys for each generator.
     */
    public NotificationGeneratorCache() {
        storage = Persistence.getInstance().resolve( "notificationgeneratorcache" );
        loadPeriodKeys();
    }

    /**
     * Mark userIDs as evaluated by the given generator.
     * 
     * @param generatorID ID of the {@link NotificationGenerator} that was evaluated
     * @param userIDs Set of IDs of the users that were processed
     * @param dispatcherType dispatch channel that has sent the notification
     */
    public void setGeneratorEvaluated( GUID generatorID, Set<GUID> userIDs, DispatcherType dispatcherType ) {
        // Locking per generator lets different generators update at the same time while keeping
        // updates and persistence for one generator in order.
        try (ThreadUtils.Semaphore semaphore = ThreadUtils.getSemaphore( generatorID )) {
            synchronized (semaphore) {
                Map<GUID, Set<GUID>> evaluatedMap = getEvaluatedMap( dispatcherType, generatorID );
                Set<GUID> evaluatedForGenerator = evaluatedMap.get( generatorID );
                if (evaluatedForGenerator == null) {
                    evaluatedForGenerator = new HashSet<>();
                    evaluatedMap.put( generatorID, evaluatedForGenerator );
                }
                evaluatedForGenerator.addAll( userIDs );

                // The whole set for this generator is rewritten on every call, not only the newly
                // added ids.
                saveEvaluated( generatorID, evaluatedMap, dispatcherType );
            }
        }
    }

    /**
     * Loads from storage only on first access, so the returned map always holds an entry for the
     * generator. An empty stored entry becomes an empty set.
     */
    private Map<GUID, Set<GUID>> getEvaluatedMap( DispatcherType dispatcherType, GUID generatorID ) {
        Map<GUID, Set<GUID>> evaluatedMap = dispatcherType == DispatcherType.web ? webEvaluated : externalEvaluated;
        if (!evaluatedMap.containsKey( generatorID )) {
            evaluatedMap.put( generatorID, loadEvaluatedUsers( dispatcherType, generatorID ) );
        }
        return evaluatedMap;
    }

    /**
     * Clear the list of evaluated users for a generator, to send notifications again for this period.
     * 
     * @param generatorID ID of generator
     */
    public void clearGeneratorCache( GUID generatorID ) {
        try (ThreadUtils.Semaphore semaphore = ThreadUtils.getSemaphore( generatorID )) {
            synchronized (semaphore) {
                for (DispatcherType dt : DispatcherType.values()) {
                    Map<GUID, Set<GUID>> evaluatedMap = getEvaluatedMap( dt, generatorID );
                    // Removing the key means the next getEvaluatedMap reloads from storage.
                    // saveEvaluated deletes that storage entry, so the reload gives an empty set.
                    Set<GUID> removed = evaluatedMap.remove( generatorID );
                    if (removed != null) {
                        saveEvaluated( generatorID, evaluatedMap, dt );
                    }
                }

            }
        }
        // Period keys are cleared after the semaphore is released and under the periodKeys monitor
        // instead.
        synchronized (periodKeys) {
            String removed = periodKeys.remove( generatorID );
            if (removed != null) {
                savePeriodKeys();
            }
        }
    }

    /**
     * Check on the cache if the notification generator was evaluated for the given dispatcher type and user. 
     * <p>
     * If the period key of the generator has changed, the cache of the generator is cleared.
     * 
     * @param generator The {@link NotificationGenerator} to check
     * @param userID ID of the user to check
     * @param dispatcherType dispatch channel that send the notification
     * @return boolean identifying whether the generator was evaluated for the given parameters
     */
    public boolean isEvaluated( NotificationGenerator generator, GUID userID, DispatcherType dispatcherType ) {
        GUID generatorID = generator.getId();
        String periodKey = generator.getPeriodKey();
        // A null stored key equals a null period key, so a generator without a period is never
        // reset here. The first call for a new generator resets it and returns false.
        String storedKey;
        synchronized (periodKeys) {
            storedKey = periodKeys.get( generatorID );
        }
        if (!Objects.equals( storedKey, periodKey )) {
            clearGeneratorCache( generatorID );
            synchronized (periodKeys) {
                // The new key is stored after clearing, so a later call in the same period skips
                // the reset.
                periodKeys.put( generatorID, periodKey );
                savePeriodKeys();
            }
            return false;
        }
        return isUserEvaluatedForGeneratorId( generatorID, userID, dispatcherType );
    }

    /**
     * Determine if a specified user was already evaluated by the generator matching the given GUID
     * 
     * @param generatorID ID of the {@link NotificationGenerator} that should be checked for
     * @param userID ID of the user account that should be checked for
     * @param dispatcherType type of the {@link NotificationDispatcher}
     * @return Whether the generator with the specified GUID already evaluated the user with the specified GUID
     */
    public boolean isUserEvaluatedForGeneratorId( GUID generatorID, GUID userID, DispatcherType dispatcherType ) {
        try (ThreadUtils.Semaphore semaphore = ThreadUtils.getSemaphore( generatorID )) {
            synchronized (semaphore) {
                Set<GUID> guids = getEvaluatedMap( dispatcherType, generatorID ).get( generatorID );
                // getEvaluatedMap always creates the entry, so guids is not null here.
                return guids.contains( userID );
            }
        }
    }

    private Set<GUID> loadEvaluatedUsers( DispatcherType dispatcherType, GUID generatorID ) {
        // The storage key is the generator id plus the dispatcher type, for example "<id>.web" or
        // "<id>.external".
        PersistenceEntry generatorEntry = storage.resolve( generatorID.toString() + '.' + dispatcherType.name() );
        if (!generatorEntry.exists()) {
            return new HashSet<>();
        }
        return new Json().fromJson( generatorEntry.getString(), new JsonParameterizedType( HashSet.class, GUID.class ) );
    }

    private void loadPeriodKeys() {
        PersistenceEntry keys = storage.resolve( "generatorperiods.keys" );
        if (keys.exists()) {
            Map<GUID, String> map = new Json().fromJson( keys.getString(), new JsonParameterizedType( HashMap.class, GUID.class, String.class ) );
            periodKeys.putAll( map );
        }
    }

    private void savePeriodKeys() {
        PersistenceEntry periods = storage.resolve( "generatorperiods.keys" );
        String json = new Json().toJson( periodKeys );
        periods.setString( json );
    }

    /**
     * A missing set means the generator was cleared, so its stored entry is removed instead of
     * written as empty.
     */
    private void saveEvaluated( GUID generatorID, Map<GUID, Set<GUID>> evaluatedMap, DispatcherType dispatcherType ) {
        PersistenceEntry generatorEntry = storage.resolve( generatorID.toString() + '.' + dispatcherType.name() );
        Set<GUID> guids = evaluatedMap.get( generatorID );
        if (guids == null) {
            if (generatorEntry.exists()) {
                generatorEntry.deleteTree();
            }
            return;
        }
        String json = new Json().toJson( guids );
        generatorEntry.setString( json );
    }
}
