/*
 * Checks that WeakValueMap, here backed by a ConcurrentHashMap, returns entries that carry the
 * exact key instance last put, and that CompoundEnumeration joins its parts in order.
 */
package com.inet.shared.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

/**
 * The map with weak values and the compound enumeration.
 */
public class WeakValueMapTest {

    @Test
    public void entryHasTheKeyThatWasPut() {
        WeakValueMap<String, Object> map = new WeakValueMap<>( new ConcurrentHashMap<String, Object>() );
        Object value = new Object();
        // new String gives a key that equals "id" but is a distinct object, so assertSame shows
        // which instance the entry holds.
        String key = new String( "id" );
        map.put( key, value );
        Map.Entry<String, Object> entry = map.getEntry( "id" );
        assertSame( key, entry.getKey() );
        assertSame( value, entry.getValue() );
        String newKey = new String( "id" );
        // Putting again under another equal key replaces the key held in the entry.
        map.put( newKey, value );
        assertSame( newKey, map.getEntry( "id" ).getKey() );
        assertNull( map.getEntry( "other" ) );
    }

    @Test
    @SuppressWarnings( "unchecked" )
    public void compoundEnumerationSkipsEmptyParts() {
        Enumeration<String>[] parts = new Enumeration[] { Collections.enumeration( Arrays.asList( "a" ) ), Collections.emptyEnumeration(),
                        Collections.enumeration( Arrays.asList( "b", "c" ) ) };
        // The empty middle part is passed over, and an array with no parts yields no elements.
        assertEquals( Arrays.asList( "a", "b", "c" ), Collections.list( new CompoundEnumeration<>( parts ) ) );
        assertFalse( new CompoundEnumeration<>( new Enumeration[0] ).hasMoreElements() );
    }
}
