package com.inet.persistence;

import com.inet.annotations.InternalApi;

/**
 * Listener for the steps of the {@link MaintenanceMode}. The listeners are called in the order given by
 * {@link #order()}.
 */
@InternalApi
public interface MaintenanceModeListener extends Comparable<MaintenanceModeListener> {

    /**
     * Called when the maintenance is prepared.
     */
    default void prepare() {
    }

    /**
     * Called when the server shuts down for the maintenance. Data must be written and resources released.
     */
    void shutdown();

    /**
     * Called when the maintenance is finished.
     */
    default void finish() {
    }

    /**
     * Get the order of this listener, listeners with a lower value are called first.
     *
     * @return the order
     */
    default int order() {
        // Without an override every listener has order 0 and compares equal to the others.
        return 0;
    }

    /**
     * Compares by {@link #order()}.
     *
     * @param other the other listener
     * @return the comparison of the orders
     */
    @Override
    default int compareTo( MaintenanceModeListener other ) {
        // Integer.compare avoids the overflow of subtracting two orders. Listeners with the same
        // order compare as equal, so a sorted set would keep only one of them.
        return Integer.compare( order(), other.order() );
    }
}
