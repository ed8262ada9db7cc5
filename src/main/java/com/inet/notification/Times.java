package com.inet.notification;

import com.inet.annotations.InternalApi;

/**
 * The start and end time of the next run of a {@link TimedGenerator}, in milliseconds since the epoch.
 */
@InternalApi
public class Times {

    private final long startTime;

    private final long endTime;

    /**
     * Create a new instance.
     *
     * @param startTime the start time in milliseconds
     * @param endTime the end time in milliseconds
     */
    public Times( long startTime, long endTime ) {
        // Both values are stored unchecked. A start after the end is not rejected here.
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Get the start time.
     *
     * @return the start time in milliseconds
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * Get the end time.
     *
     * @return the end time in milliseconds
     */
    public long getEndTime() {
        return endTime;
    }
}
