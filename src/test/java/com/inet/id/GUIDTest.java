/*
 * Checks generating, printing and parsing GUIDs: generated IDs print as lowercase letters and
 * digits of the minimum length and parse back, IDs made for a number are reproducible, short IDs
 * are padded, and invalid text is rejected.
 */
package com.inet.id;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Creating and parsing GUIDs.
 */
public class GUIDTest {

    @Test
    public void generatedIdsAreValidAndParseBack() {
        GUID guid = GUID.generateNew();
        String id = guid.toString();
        assertEquals( GUID.MINIMUM_LENGTH, id.length() );
        assertTrue( id.matches( "[0-9a-z]+" ), id );
        assertEquals( guid, GUID.valueOf( id ) );
        assertNotEquals( guid, GUID.generateNew() );
    }

    @Test
    public void generateForIsStableForTheSameNumber() {
        assertEquals( GUID.generateFor( 42 ), GUID.generateFor( 42 ) );
        assertNotEquals( GUID.generateFor( 42 ), GUID.generateFor( 43 ) );
    }

    @Test
    public void shortIdsArePaddedOnTheRight() {
        // A short ID is filled with zeros on the right up to the full length.
        assertEquals( "abc0000000000000000000000", new GUID( "abc" ).toString() );
        // The padding adds zeros anyway, so "abc00" equals "abc".
        assertEquals( new GUID( "abc" ), GUID.valueOf( "abc00" ) );
    }

    @Test
    public void invalidIdsAreRejected() {
        assertThrows( IllegalArgumentException.class, () -> GUID.valueOf( null ) );
        // Uppercase letters are outside the allowed characters.
        assertThrows( IllegalArgumentException.class, () -> GUID.valueOf( "ABC" ) );
        assertThrows( IllegalArgumentException.class, () -> GUID.valueOf( "a-b" ) );
    }
}
