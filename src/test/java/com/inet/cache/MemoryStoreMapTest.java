/*
 * Tests the cache maps. MemoryStoreMap is checked for entries that expire after a timeout and
 * notify a listener, for reads that postpone expiry when refresh is on, and for removal through
 * its entry iterator. HardDiskStoreMap is checked for holding large and replaced values until it
 * is closed.
 */
package com.inet.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Caches in memory and on the hard disk.
 */
public class MemoryStoreMapTest {

    @Test
    public void entriesTimeOutAndTheListenerIsTold() throws Exception {
        MemoryStoreMap<String, String> map = new MemoryStoreMap<>();
        // A timeout of 1 with the flag false, so reads do not extend an entry's life.
        map.setTimeout( 1, false );
        // The test waits on the latch because the expiry is not immediate and the listener fires
        // later.
        CountDownLatch timedOut = new CountDownLatch( 1 );
        String[] told = new String[2];
        map.addTimeoutListener( ( key, value ) -> {
            told[0] = key;
            told[1] = value;
            timedOut.countDown();
        } );
        map.put( "token", "abc" );
        assertEquals( "abc", map.get( "token" ) );
        assertTrue( timedOut.await( 5, TimeUnit.SECONDS ) );
        assertArrayEquals( new String[] { "token", "abc" }, told );
        // The entry is gone from the map once the listener has been told.
        assertFalse( map.containsKey( "token" ) );
    }

    @Test
    public void accessRefreshesAndIteratorRemoves() throws Exception {
        MemoryStoreMap<String, String> map = new MemoryStoreMap<>();
        map.setTimeout( 1, true );
        map.put( "used", "1" );
        map.put( "unused", "2" );
        // Six reads 400 ms apart span 2.4 s; every read of "used" renews it, while "unused" is
        // never read and expires.
        for( int i = 0; i < 6; i++ ) {
            Thread.sleep( 400 );
            assertEquals( "1", map.get( "used" ) );
        }
        assertNull( map.get( "unused" ) );

        // without a timeout the entries stay until they are removed
        MemoryStoreMap<String, String> pending = new MemoryStoreMap<>();
        pending.put( "a", "1" );
        pending.put( "b", "2" );
        Iterator<Map.Entry<String, String>> entries = pending.entrySet().iterator();
        entries.next();
        // Removing through the iterator removes the entry from the map, leaving 1 of 2.
        entries.remove();
        assertEquals( 1, pending.size() );
    }

    @Test
    public void hardDiskStoreKeepsValuesUntilClosed() throws Exception {
        HardDiskStoreMap<Integer, byte[]> store = new HardDiskStoreMap<>( CacheStrategy.FrequentlyChanged );
        // 3 MiB is 3,145,728 bytes; the 7 in the last byte lets the comparison catch a cut-off
        // value.
        byte[] large = new byte[3 * 1024 * 1024];
        large[large.length - 1] = 7;
        store.put( 0, large );
        store.put( 1, "old".getBytes() );
        // A second put on key 1 replaces the value.
        store.put( 1, "new".getBytes() );
        assertArrayEquals( large, store.get( 0 ) );
        assertEquals( "new", new String( store.get( 1 ) ) );
        assertNull( store.get( 2 ) );
        store.close();
        // After close the store gives nothing back, not even the large value.
        assertNull( store.get( 0 ) );
    }
}
