package com.inet.notification;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * The notification settings of a user, stored as JSON.
 */
@JsonData
@InternalApi
public class NotificationSettings {

    /**
     * For each grouping key the active state of each dispatcher, by the name of the dispatcher.
     */
    private Map<String, Map<String, Boolean>> activeStatesMap;

    private boolean active;

    /**
     * Create new settings.
     *
     * @param activeStatesMap for each grouping key the active state of each dispatcher, or null
     * @param active whether the notifications are active
     */
    public NotificationSettings( @Nullable Map<String, Map<String, Boolean>> activeStatesMap, boolean active ) {
        // The map is stored as given. Null means no per-dispatcher settings, so every dispatcher
        // uses its default.
        this.activeStatesMap = activeStatesMap;
        this.active = active;
    }

    /**
     * Constructor for the JSON deserialization.
     */
    private NotificationSettings() {
    }

    /**
     * Get for each grouping key the active state of each dispatcher, by the name of the dispatcher.
     *
     * @return the map or null
     */
    @Nullable
    public Map<String, Map<String, Boolean>> getActiveStatesMap() {
        // Null for settings created without a map. Callers treat null like an empty map.
        return activeStatesMap;
    }
}
