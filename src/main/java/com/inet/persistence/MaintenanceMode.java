/*
 * Tracks a process-wide maintenance state and passes each transition to registered listeners.
 * start() steps through PREPARE, SHUTDOWN and IN_PROGRESS in that order, and finish() returns to
 * NONE. Each step is sent as a persistence event and also handled locally by the same notifier
 * that receives events from the persistence. The notifier sets the shared state before calling the
 * listeners, sorted by their natural order, so getState already returns the new mode inside
 * listener callbacks.
 */
package com.inet.persistence;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;

/**
 * Maintenance modes.
 */
@JsonData
@InternalApi
public enum MaintenanceMode {
    /**
     * Normal working
     */
    NONE,
    /**
     * Prepare next step
     */
    PREPARE,
    /**
     * Shutdown to next step
     */
    SHUTDOWN,
    /**
     * Maintenance in progress
     */
    IN_PROGRESS;

    private static MaintenanceMode state = MaintenanceMode.NONE;

    private static List<MaintenanceModeListener> listeners = new CopyOnWriteArrayList<>();

    private static MaintenanceNotifier NOTIFY = new MaintenanceNotifier();

    static {
        // Registration runs in the background. It polls up to 100 times at 100 ms (about 10
        // seconds) for the core plugin id, then registers the notifier even if the id never
        // appeared. Failures are logged, not thrown.
        ForkJoinPool.commonPool().execute( () -> {
            try {
                for( int i = 0; i < 100 && ServerPluginManager.getInstance().getCorePluginId() == null; i++ ) {
                    Thread.sleep( 100 );
                }
                Persistence.getInstance().registerListener( NOTIFY );
            } catch( Throwable t ) {
                LogManager.getConfigLogger().error( t );
            }
        } );
    }

    /**
     * Add an maintenance mode listener.
     *
     * @param listener the listener
     */
    public static void addListener( @Nonnull MaintenanceModeListener listener ) {
        listeners.add( listener );
    }

    @Nonnull
    private static MaintenanceModeListener[] getListener() {
        // sort the listeners by their natural order
        MaintenanceModeListener[] listeners = MaintenanceMode.listeners.toArray( new MaintenanceModeListener[0] );
        // Arrays.sort on an object array needs every listener to be Comparable; otherwise it
        // throws ClassCastException.
        Arrays.sort( listeners );
        return listeners;
    }

    /**
     * Start the maintenance.
     */
    public static void start() {
        sendAndNotify( PREPARE );
        sendAndNotify( SHUTDOWN );
        sendAndNotify( IN_PROGRESS );
    }

    /**
     * Finish the maintenance.
     */
    public static void finish() {
        sendAndNotify( NONE );
    }

    /**
     * Get the current maintenance state.
     *
     * @return state
     */
    @Nonnull
    public static MaintenanceMode getState() {
        return state;
    }

    private static void sendAndNotify( @Nonnull MaintenanceMode mode ) {
        Persistence.getInstance().sendEvent( mode );
        // The event is sent first, and then this node updates its state and runs its listeners
        // through the notifier.
        NOTIFY.handleState( mode );
    }

    /**
     * Listener for state transition.
     */
    private static class MaintenanceNotifier implements PersistenceListener<MaintenanceMode> {

        public void handleState( MaintenanceMode mode ) {
            MaintenanceMode.state = mode;
            MaintenanceModeListener[] listeners = getListener();
            switch( mode ) {
                case PREPARE:
                    for( MaintenanceModeListener maintenance : listeners ) {
                        maintenance.prepare();
                    }
                    break;

                case SHUTDOWN:
                    for( MaintenanceModeListener maintenance : listeners ) {
                        maintenance.shutdown();
                    }
                    break;

                case NONE:
                    for( MaintenanceModeListener maintenance : listeners ) {
                        maintenance.finish();
                    }
                    break;
                // IN_PROGRESS only updates the state; no listener method is called for it.
                default:
                    break;
            }
        }

        @Override
        public void eventReceived( MaintenanceMode mode ) {
            handleState( mode );
        }
    }

}
