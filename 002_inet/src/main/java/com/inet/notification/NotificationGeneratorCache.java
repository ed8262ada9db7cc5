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
 * Generic storage for notification generator evaluation states
 */
@InternalApi
public class NotificationGeneratorCache {

  /**
   * Possible dispatchers.
   */
  @InternalApi
  public enum DispatcherType {
    web,
    external
  }

  /**
   * Per dispatcher type: generator ID to the users already notified for the generator's current
   * period. Entries load lazily from storage on first access. Concurrent, because different
   * generators change them under different per-generator locks.
   */
  private Map<GUID, Set<GUID>> externalEvaluations = new ConcurrentHashMap<>();
  private Map<GUID, Set<GUID>> webEvaluations = new ConcurrentHashMap<>();
  /**
   * Last seen period key per generator; a change means a new period and resets both evaluation
   * sets.
   */
  private Map<GUID, String> generatorPeriodKeys = new HashMap<>();

  private PersistenceEntry storageEntry = Persistence.getInstance().resolve("notificationgeneratorcache");

  /**
   * Default constructor.
   */
  public NotificationGeneratorCache() {
    loadPeriodKeys();
  }

  /**
   * Register a generator state as evaluated for a set of users.
   *
   * @param generatorID ID of generator
   * @param userIDs users being evaluated
   * @param dispatcherType type of dispatcher the generator was evaluated for
   */
  public void setGeneratorEvaluated(GUID generatorID, Set<GUID> userIDs, DispatcherType dispatcherType) {
    // The per-generator semaphore is also the monitor, so reads and writes for one generator are
    // serialised while other generators proceed.
    try (ThreadUtils.Semaphore semaphore = ThreadUtils.getSemaphore(generatorID);) {
      synchronized (semaphore) {
        Map<GUID, Set<GUID>> map = getEvaluatedMap(dispatcherType, generatorID);
        Set<GUID> evaluatedUserIds = map.get(generatorID);
        // A map value can be null only after clearGeneratorCache removed it; getEvaluatedMap
        // otherwise loads at least an empty set.
        if (evaluatedUserIds == null) {
          evaluatedUserIds = new HashSet<>();
          map.put(generatorID, evaluatedUserIds);
        }
        evaluatedUserIds.addAll(userIDs);
        // Every update rewrites the generator's whole set to storage.
        saveEvaluatedUserIds(generatorID, map, dispatcherType);
      }
    }
  }

  private Map<GUID, Set<GUID>> getEvaluatedMap(DispatcherType type, GUID generatorID) {
    Map<GUID, Set<GUID>> map = (type == DispatcherType.web ? webEvaluations : externalEvaluations);
    // containsKey rather than get, so a loaded empty set is not reloaded from storage each time.
    if (!map.containsKey(generatorID)) {
      map.put(generatorID, loadEvaluatedUserIds(type, generatorID));
    }
    return map;
  }

  /**
   * Clears the generator cache for a generator.
   *
   * @param generatorID ID of generator
   */
  public void clearGeneratorCache(GUID generatorID) {
    try (ThreadUtils.Semaphore semaphore = ThreadUtils.getSemaphore(generatorID);) {
      synchronized (semaphore) {
        for (DispatcherType type : DispatcherType.values()) {
          Map<GUID, Set<GUID>> map = getEvaluatedMap(type, generatorID);
          // Loading in getEvaluatedMap followed by remove still deletes the stored entry, because
          // saveEvaluatedUserIds deletes when the map holds no set.
          if (map.remove(generatorID) != null) {
            saveEvaluatedUserIds(generatorID, map, type);
          }
        }
      }
    }
    // Period keys are guarded by their own monitor, separate from the per-generator semaphore.
    synchronized (generatorPeriodKeys) {
      if (generatorPeriodKeys.remove(generatorID) != null) {
        savePeriodKeys();
      }
    }
  }

  /**
   * Checks if a generator state was evaluated for the given user. If the period status has changed, the evaluated flag
   * is reset and the status updated.
   *
   * @param generator period based notification generator
   * @param userID user to check
   * @param dispatcherType type of dispatcher the generator was evaluated for
   * @return true if the current module state was evaluated for this user
   */
  public boolean isEvaluated(NotificationGenerator generator, GUID userID, DispatcherType dispatcherType) {
    GUID generatorID = generator.getId();
    String periodKey = generator.getPeriodKey();

    // The read is under the period keys lock, and a null stored key equals a null period key. On a
    // mismatch the user counts as not evaluated and the cache is reset before the new key is stored.
    String storedKey;
    synchronized (generatorPeriodKeys) {
      storedKey = generatorPeriodKeys.get(generatorID);
    }
    if (!Objects.equals(storedKey, periodKey)) {
      clearGeneratorCache(generatorID);

      synchronized (generatorPeriodKeys) {
        generatorPeriodKeys.put(generatorID, periodKey);
        savePeriodKeys();
      }
      return false;
    }
    return isUserEvaluatedForGeneratorId(generatorID, userID, dispatcherType);
  }

  /**
   * Checks if a generator state was evaluated for the given user.
   *
   * @param generatorID ID of module
   * @param userID user to check
   * @param dispatcherType type of dispatcher the generator was evaluated for
   * @return true if the current module state was evaluated for this user
   */
  public boolean isUserEvaluatedForGeneratorId(GUID generatorID, GUID userID, DispatcherType dispatcherType) {
    try (ThreadUtils.Semaphore semaphore = ThreadUtils.getSemaphore(generatorID);) {
      synchronized (semaphore) {
        Set<GUID> evaluatedUserIds = getEvaluatedMap(dispatcherType, generatorID).get(generatorID);
        if (evaluatedUserIds == null) {
          return false;
        }
        return evaluatedUserIds.contains(userID);
      }
    }
  }

  /**
   * Loads the evaluated user ids for the given generatorID.
   *
   * @param type type the generator are evaluated for
   * @param generatorID ID of Generator
   * @return set of users for which the generator was evaluated
   */
  private Set<GUID> loadEvaluatedUserIds(DispatcherType type, GUID generatorID) {
    // Storage key is "<generatorID>.<type>", for example "<id>.web" and "<id>.external", one entry
    // per dispatcher.
    PersistenceEntry generatorEntry = storageEntry.resolve(generatorID.toString() + "." + type.name());
    if (!generatorEntry.exists()) {
      return new HashSet<>();
    }
    return new Json().fromJson(generatorEntry.getString(), new JsonParameterizedType(HashSet.class, GUID.class));
  }

  /**
   * Loads the period keys of the generator states from storage.
   */
  private void loadPeriodKeys() {
    PersistenceEntry keys = storageEntry.resolve("generatorperiods.keys");
    if (keys.exists()) {
      generatorPeriodKeys.putAll(new Json().fromJson(keys.getString(),
                                                     new JsonParameterizedType(HashMap.class,
                                                                               GUID.class,
                                                                               String.class)));
    }
  }

  /**
   * Saves the current period keys to storage.
   */
  private void savePeriodKeys() {
    PersistenceEntry periods = storageEntry.resolve("generatorperiods.keys");
    periods.setString(new Json().toJson(generatorPeriodKeys));
  }

  private void saveEvaluatedUserIds(GUID generatorID, Map<GUID, Set<GUID>> map, DispatcherType type) {
    PersistenceEntry generatorEntry = storageEntry.resolve(generatorID.toString() + "." + type.name());
    Set<GUID> set = map.get(generatorID);
    // A null set means the generator was cleared, so the stored entry is removed instead of
    // writing an empty set.
    if (set == null) {
      if (generatorEntry.exists()) {
        generatorEntry.deleteTree();
      }
      return;
    }
    generatorEntry.setString(new Json().toJson(set));
  }

}
