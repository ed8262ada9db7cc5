package com.inet.cache.shutdown;

import com.inet.annotations.InternalApi;
import com.inet.logging.LogManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Runs the registered {@link ShutdownFinalizer}s when the server shuts down: a shutdown hook of the process runs
 * them by their order and then ends the logging spooler, which writes the remaining log entries.
 */
@InternalApi
public class ShutdownManager
{

    private static final List<ShutdownFinalizer> finalizers = new ArrayList<>();

    static
    {
        Runtime.getRuntime().addShutdownHook( new Thread( () -> {
            runFinalizers();
            // The spooler stops only after all finalizers, so the log entries they write are still
            // flushed.
            LogManager.stopSpooler();
        }, "ShutdownManager" ) );
    }

    /**
     * Register a finalizer.
     *
     * @param finalizer the finalizer
     */
    public static void add( @Nonnull ShutdownFinalizer finalizer )
    {
        synchronized( finalizers ) {
            finalizers.add( finalizer );
        }
    }

    /**
     * Run the registered finalizers, the lowest order first. An error of one finalizer is logged and the others still
     * run.
     */
    static void runFinalizers()
    {
        List<ShutdownFinalizer> list;
        synchronized( finalizers ) {
            // The finalizers run on a copy, outside the lock, so a finalizer that calls add does
            // not block or disturb the loop. A finalizer added after the copy does not run.
            list = new ArrayList<>( finalizers );
        }
        list.sort( Comparator.comparingInt( ShutdownFinalizer::order ) );
        for( ShutdownFinalizer finalizer : list ) {
            try {
                finalizer.onShutdown();
            } catch( Throwable th ) {
                // Throwable is caught, so even an Error from one finalizer lets the rest still
                // run.
                LogManager.getConfigLogger().error( th );
            }
        }
    }
}
