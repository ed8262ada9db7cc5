/*
 * Checks that ShutdownManager.runFinalizers calls every registered finalizer in sort order and
 * keeps going after one of them throws. Each finalizer appends its name to a thread-safe list. The
 * assertion expects the two lambdas, which declare no order, to run in the order they were
 * registered and before the finalizer whose order is 100.
 */
package com.inet.cache.shutdown;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * The finalizers run on shutdown.
 */
public class ShutdownManagerTest {

    @Test
    public void finalizersRunByOrderAndAfterAFailingOne() {
        List<String> calls = new CopyOnWriteArrayList<>();
        // An anonymous class rather than a lambda, because only a class can override order() to
        // move this finalizer.
        ShutdownManager.add( new ShutdownFinalizer() {

            @Override
            public void onShutdown() {
                calls.add( "close logs" );
            }

            @Override
            public int order() {
                // The expected list puts this entry last, so 100 sorts after the order the lambdas
                // get by default.
                return 100;
            }
        } );
        ShutdownManager.add( () -> {
            calls.add( "failing" );
            // the finalizers run again when the test process ends: fail only here
            if( calls.size() == 1 ) {
                throw new IllegalStateException( "test" );
            }
        } );
        ShutdownManager.add( () -> calls.add( "flush" ) );
        // The exception of the second finalizer must not stop the third one or the one with order
        // 100.
        ShutdownManager.runFinalizers();
        assertEquals( List.of( "failing", "flush", "close logs" ), calls );
    }
}
