package com.inet.http.websocket;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

/**
 * An event with its data, as sent between client and server. The event name comes before the data, so the type of
 * the data can be chosen by the event name while reading.
 */
@JsonData
@InternalApi
public class WebSocketEventData {

    /**
     * The type resolver reads this field while it parses data, so it has to be set before data is
     * parsed.
     */
    private String event;

    /**
     * Holds the object read with the payload type of the event's handler, or with the declared
     * type when no handler is found.
     */
    private Object data;

    /**
     * Creates an empty event, for reading it from JSON.
     */
    private WebSocketEventData() {
    }

    /**
     * Creates an event.
     *
     * @param event the name of the event
     * @param data the data of the event
     */
    public WebSocketEventData( String event, Object data ) {
        this.event = event;
        this.data = data;
    }

    /**
     * Returns the name of the event.
     *
     * @return the event name
     */
    public String getEvent() {
        return event;
    }

    /**
     * Returns the data of the event.
     *
     * @return the data
     */
    public Object getData() {
        return data;
    }
}
