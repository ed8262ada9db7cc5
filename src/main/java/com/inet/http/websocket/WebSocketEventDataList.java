package com.inet.http.websocket;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The list of events that a polling client receives.
 */
@JsonData
@InternalApi
public class WebSocketEventDataList extends ArrayList<WebSocketEventData> {

    /**
     * Creates the list.
     *
     * @param events the events
     */
    public WebSocketEventDataList( Collection<WebSocketEventData> events ) {
        // Copies the given events, so later changes to that collection do not reach this list.
        super( events );
    }
}
