/*
 * Tests SessionLocal values shared between a thread and the tasks it starts, EventDispatcher in
 * background and synchronous use, and the named semaphores and locks of ThreadUtils. A
 * single-thread executor serves as the other thread. inOtherThread blocks until its call has
 * finished, so every step runs in a fixed order. After each test the executor is stopped and the
 * test thread is removed from all sessions, so no values carry into the next test.
 */
package com.inet.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Session values, event dispatching, semaphores and locks.
 */
public class SessionLocalTest {

    /**
     * There is one pool thread, so every submitted call runs on the same other thread, in the
     * order submitted.
     */
    private final ExecutorService other = Executors.newSingleThreadExecutor();

    @AfterEach
    public void cleanUp() {
        other.shutdownNow();
        SessionLocal.allRemoveThreadFromSession();
    }

    private <T> T inOtherThread( Callable<T> call ) throws Exception {
        // get blocks until the call ends, and an exception thrown by the call arrives wrapped in
        // an ExecutionException.
        return other.submit( call ).get();
    }

    @Test
    public void valuesFollowTheSessionOfTheTask() throws Exception {
        SessionLocal<String> user = new SessionLocal<>();
        SessionLocal<String> request = new SessionLocal<>();
        user.set( "alice" );
        request.set( "GET /" );
        List<String> seen = new ArrayList<>();
        BaseRunnableSession task = new BaseRunnableSession() {

            @Override
            protected void runSession() {
                seen.add( user.get() );
                user.set( "bob" );
            }
        };
        // The task is created in the test thread and runs in the pool thread. It sees "alice"
        // there, and its "bob" is visible back in the test thread afterwards, because both threads
        // share one session.
        other.submit( task ).get();
        assertEquals( List.of( "alice" ), seen );
        assertEquals( "bob", user.get() );
        assertEquals( "bob", task.getSessionValue( user ) );
        // the pool thread left the session after the task
        assertNull( inOtherThread( user::get ) );

        // Removing the thread for request alone clears that value here, while the task still holds
        // it and user stays "bob".
        request.removeThreadFromSession();
        assertNull( request.get() );
        assertEquals( "GET /", task.getSessionValue( request ) );
        assertEquals( "bob", user.get() );
        SessionLocal.allRemoveThreadFromSession();
        assertNull( user.get() );
    }

    @Test
    public void dispatchedEventsArriveInOrder() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        // The results of this dispatcher are awaited by polling below rather than right after
        // dispatchEvent.
        EventDispatcher<String> background = new EventDispatcher<>( false );
        background.registerListener( "failing" );
        background.registerListener( "second" );
        for( int i = 0; i < 50; i++ ) {
            int n = i;
            // The failing listener throws on the first event only, yet "second" must still get all
            // 50 events, in order.
            background.dispatchEvent( listener -> {
                if( listener.equals( "second" ) ) {
                    calls.add( listener + n );
                } else if( n == 0 ) {
                    throw new IllegalStateException( "test" );
                }
            } );
        }
        // Waits up to 100 times 20 ms, two seconds in all, and stops as soon as all 50 calls have
        // arrived.
        for( int i = 0; i < 100 && calls.size() < 50; i++ ) {
            Thread.sleep( 20 );
        }
        List<String> expected = new ArrayList<>();
        for( int i = 0; i < 50; i++ ) {
            expected.add( "second" + i );
        }
        assertEquals( expected, calls );

        EventDispatcher<String> synchronous = new EventDispatcher<>( true );
        synchronous.registerListener( "a" );
        synchronous.registerListener( "b" );
        synchronous.unregisterListener( "a" );
        synchronous.dispatchEvent( listener -> calls.add( Thread.currentThread().getName() + listener ) );
        // Index 50 is the first entry after the 50 background calls. The thread name shows that
        // "b" ran in the calling thread and that "a" was not called.
        assertEquals( Thread.currentThread().getName() + "b", calls.get( 50 ) );
    }

    @Test
    public void semaphoresAndLocksOfTheProcess() throws Exception {
        // There are three gets of this name and three closes. The instance stays until the third
        // close, and after that a get returns a new one.
        ThreadUtils.Semaphore first = ThreadUtils.getSemaphore( "generator" );
        ThreadUtils.Semaphore second = ThreadUtils.getSemaphore( "generator" );
        assertSame( first, second );
        first.close();
        assertSame( second, ThreadUtils.getSemaphore( "generator" ) );
        second.close();
        second.close();
        assertNotSame( second, ThreadUtils.getSemaphore( "generator" ) );

        ServerLock lock = ThreadUtils.tryLock( "job" );
        assertNotNull( lock );
        // tryLock does not wait, so the other thread gets null while this thread holds the lock.
        assertNull( inOtherThread( () -> ThreadUtils.tryLock( "job" ) ) );
        lock.close();
        inOtherThread( () -> {
            ThreadUtils.tryLock( "job" ).close();
            return null;
        } );

        ServerLock read = ThreadUtils.tryReadLock( "index" );
        // Read locks are shared between threads, but a write lock is refused while either of them
        // is held.
        ServerLock otherRead = inOtherThread( () -> ThreadUtils.tryReadLock( "index" ) );
        assertNotNull( otherRead );
        assertNull( inOtherThread( () -> ThreadUtils.tryWriteLock( "index" ) ) );
        read.close();
        // Each read lock is closed in the thread that took it, and only then is the write lock
        // free.
        inOtherThread( () -> {
            otherRead.close();
            return null;
        } );
        ThreadUtils.tryWriteLock( "index" ).close();
    }
}
