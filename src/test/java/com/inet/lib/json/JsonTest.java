/*
 * Round trips typed objects through Json text, through Bon binary blocks and through the encoded
 * writer and reader, and checks the conversion rules and the errors for unknown fields and
 * malformed input. The static block registers a sub type resolver for the abstract Shape before
 * any test runs, so Shape arrays can be read. item() builds one instance with every kind of field
 * and assertItem compares it, so each round trip is checked the same way.
 */
package com.inet.lib.json;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.inet.annotations.JsonData;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.id.GUID;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.io.StringBuilderWriter;

/**
 * Reading and writing typed objects as JSON, and as binary blocks.
 */
public class JsonTest {

    /**
     * Used both as a field value and as a map key.
     */
    enum Level {
        LOW, HIGH
    }

    /**
     * Holds one field of each tested kind; child nests the same type one level deep.
     */
    @JsonData
    static class Item {
        String               name;
        int                  count;
        long                 big;
        double               ratio;
        char                 letter;
        Boolean              flag;
        Level                level;
        Date                 date;
        byte[]               bytes;
        GUID                 id;
        List<GUID>           ids;
        Map<Level, Integer>  counts;
        Item                 child;
    }

    @JsonData
    abstract static class Shape {
        String kind;
    }

    @JsonData
    static class Circle extends Shape {
        double radius;
    }

    @JsonData
    static class Square extends Shape {
        int side;
    }

    static {
        // Any object whose kind is not "circle" becomes a Square, including one with no kind at
        // all.
        TypeInfo.forType( Shape.class ).setSubTypeResolver( (JsonSubTypeResolver<Shape>)( values, raw ) -> "circle".equals( values.get( "kind" ) ) ? Circle.class : Square.class );
    }

    private static Item item() {
        Item item = new Item();
        // Non-ASCII letters, a quote, a line feed, a slash and a backslash exercise the escaping.
        item.name = "Grüße \"A\"\n/\\";
        item.count = -7;
        // Beyond Integer.MAX_VALUE (2147483647), so only a long can hold it.
        item.big = 3000000000L;
        item.ratio = 0.25;
        item.letter = 'ß';
        item.flag = Boolean.TRUE;
        item.level = Level.HIGH;
        item.date = new Date( 1234567890123L );
        item.bytes = new byte[] { 1, -2, 127 };
        item.id = GUID.generateNew();
        item.ids = Arrays.asList( GUID.generateNew(), GUID.generateNew() );
        item.counts = new LinkedHashMap<>();
        item.counts.put( Level.LOW, 1 );
        item.child = new Item();
        item.child.name = "child";
        return item;
    }

    /**
     * The child is compared only by name, and its own child must stay null.
     */
    private static void assertItem( Item expected, Item actual ) {
        assertEquals( expected.name, actual.name );
        assertEquals( expected.count, actual.count );
        assertEquals( expected.big, actual.big );
        assertEquals( expected.ratio, actual.ratio );
        assertEquals( expected.letter, actual.letter );
        assertEquals( expected.flag, actual.flag );
        assertEquals( expected.level, actual.level );
        assertEquals( expected.date, actual.date );
        assertArrayEquals( expected.bytes, actual.bytes );
        assertEquals( expected.id, actual.id );
        assertEquals( expected.ids, actual.ids );
        assertEquals( expected.counts, actual.counts );
        assertEquals( expected.child.name, actual.child.name );
        assertNull( actual.child.child );
    }

    @Test
    public void typedObjectsRoundTrip() {
        Json json = new Json();
        Item item = item();
        String text = json.toJson( item );
        // only ASCII is written, so the bytes are the same in ISO-8859-1 and UTF-8
        assertTrue( text.contains( "\"name\":\"Gr\\u00fc\\u00dfe \\\"A\\\"\\n/\\\\\"" ), text );
        assertItem( item, json.fromJson( text, Item.class ) );
        assertItem( item, json.fromJson( text.getBytes(), Item.class ) );

        // The parameterized type supplies the element type, so the list holds Items.
        List<Item> list = json.fromJson( json.toJson( Collections.singletonList( item ) ), new JsonParameterizedType( ArrayList.class, Item.class ) );
        assertItem( item, list.get( 0 ) );

        // The first object has radius before kind, yet it still becomes a Circle.
        Shape[] shapes = json.fromJson( "[{\"radius\":1.5,\"kind\":\"circle\"}, {\"kind\":\"square\",\"side\":2}]", Shape[].class );
        assertEquals( 1.5, ((Circle)shapes[0]).radius );
        assertEquals( 2, ((Square)shapes[1]).side );
        // The kind field is also set on the object that was read.
        assertEquals( "square", shapes[1].kind );
    }

    @Test
    public void binaryBlocksAndEncodedStreamsRoundTrip() throws IOException {
        // index nodes write several blocks into one stream
        Bon bon = new Bon();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bon.toBinary( new Integer[] { 1, 2, 3 }, out );
        bon.toBinary( new Object[] { "a", "ä" }, out );
        bon.toBinary( item(), out );
        // The blocks are read back from the one stream in the order they were written.
        ByteArrayInputStream in = new ByteArrayInputStream( out.toByteArray() );
        assertArrayEquals( new Integer[] { 1, 2, 3 }, bon.fromBinary( in, Integer[].class ) );
        // This overload also takes the ignored fields map and one more argument, both null here.
        assertArrayEquals( new String[] { "a", "ä" }, (Object[])bon.fromBinary( in, String[].class, null, null ) );
        assertEquals( "child", bon.fromBinary( in, Item.class ).child.name );
        // -1 shows that the three reads consumed the stream exactly.
        assertEquals( -1, in.read() );

        // websocket events: the event name chooses the type of the data
        JsonTypeResolver resolver = new JsonTypeResolver() {
            @Override
            protected Type getGenericType( Object object, Field field ) {
                // For the event "item" the data field is read as an Item; any other event falls
                // back to the default typing.
                if( field.getName().equals( "data" ) && "item".equals( ((WebSocketEventData)object).getEvent() ) ) {
                    return Item.class;
                }
                return super.getGenericType( object, field );
            }
        };
        Item item = item();
        FastByteArrayOutputStream bytes = new FastByteArrayOutputStream();
        try( EncodedWriter writer = new EncodedWriter( bytes ) ) {
            new Json().toJson( new WebSocketEventData( "item", item ), writer );
        }
        try( EncodedReader reader = new EncodedReader( new ByteArrayInputStream( bytes.toByteArray() ) ) ) {
            assertItem( item, (Item)new Json().fromJson( reader, WebSocketEventData.class, resolver ).getData() );
        }
        StringBuilderWriter text = new StringBuilderWriter();
        try( EncodedWriter writer = new EncodedWriter( text ) ) {
            new Json().toJson( new WebSocketEventData( "other", item.counts ), writer );
        }
        try( EncodedReader reader = new EncodedReader( new FastStringReader( text.toString() ) ) ) {
            // With no type for "other", the enum key comes back as the string "LOW".
            assertEquals( Collections.singletonMap( "LOW", 1 ), new Json().fromJson( reader, WebSocketEventData.class, resolver ).getData() );
        }
    }

    @Test
    public void conversionRules() {
        Json json = new Json();
        // Single quotes are accepted in place of double quotes.
        Map<?, ?> map = json.fromJson( "{'a': 1, 'b': 3000000000, 'c': true, 'd': null, 'e': 'null', 'f': 'x', 'g': [1, '2'], 'h': {}}", HashMap.class );
        assertEquals( 1, map.get( "a" ) );
        // Too big for an int, so the untyped number becomes a Long.
        assertEquals( 3000000000L, map.get( "b" ) );
        assertEquals( Boolean.TRUE, map.get( "c" ) );
        // A null value keeps its key in the map.
        assertTrue( map.containsKey( "d" ) );
        assertNull( map.get( "d" ) );
        // A quoted 'null' stays the string "null".
        assertEquals( "null", map.get( "e" ) );
        assertEquals( Arrays.asList( 1, "2" ), map.get( "g" ) );
        assertEquals( new HashMap<>(), map.get( "h" ) );
        // an untyped number must be an int or a long
        assertThrows( JsonException.class, () -> json.fromJson( "[1.5]", List.class ) );

        // Each value is converted to its field type: '1' to true, '12' to 12, 0 to the epoch date,
        // 'LOW' to the constant, 'xyz' to its first char 'x' and 2 to 2.0.
        Item item = json.fromJson( "{'flag': '1', 'count': '12', 'date': 0, 'level': 'LOW', 'letter': 'xyz', 'ratio': 2}", Item.class );
        assertEquals( Boolean.TRUE, item.flag );
        assertEquals( 12, item.count );
        assertEquals( 0, item.date.getTime() );
        assertEquals( Level.LOW, item.level );
        assertEquals( 'x', item.letter );
        assertEquals( 2.0, item.ratio );
        // 'yes' is not read as true.
        assertEquals( Boolean.FALSE, json.fromJson( "{'flag': 'yes'}", Item.class ).flag );
        // Parameterized types compare by value.
        assertEquals( new JsonParameterizedType( List.class, String.class ), new JsonParameterizedType( List.class, String.class ) );
    }

    @Test
    public void unknownFieldsAndMalformedData() throws IOException {
        Json json = new Json();
        JsonException ex = assertThrows( JsonException.class, () -> json.fromJson( "{'name': 'x', 'old': [1, {}]}", Item.class ) );
        // The message naming the unknown field is on the cause of the JsonException.
        assertTrue( ex.getCause().getMessage().contains( "Unknown field 'old'" ), ex.getCause().getMessage() );
        // a field named in the ignored fields of the class is skipped
        Bon bon = new Bon();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Map<String, Object> old = new LinkedHashMap<>();
        old.put( "old", Arrays.asList( 1, 2 ) );
        old.put( "name", "x" );
        bon.toBinary( old, out );
        // Maps Item to the names of fields to skip while reading.
        Map<Class<?>, Map<String, String>> ignored = Collections.singletonMap( Item.class, Collections.singletonMap( "old", "" ) );
        // With the ignored map, "old" is skipped instead of failing as it does in the text case
        // above.
        Item item = bon.fromBinary( new ByteArrayInputStream( out.toByteArray() ), Item.class, ignored, null );
        assertEquals( "x", item.name );
        // a key without a field in the concrete sub type
        assertThrows( JsonException.class, () -> json.fromJson( "{'kind': 'circle', 'side': 1}", Shape.class ) );

        // Empty text, a missing brace, colon, quote or value, a value that does not convert, an
        // unknown enum constant and an invalid escape.
        for( String malformed : new String[] { "", "{", "{'name' 'x'}", "{'name': 'x", "{,'name': 'x'}", "{'count': 'abc'}", "{'level': 'MIDDLE'}", "{'name': '\\x'}" } ) {
            assertThrows( JsonException.class, () -> json.fromJson( malformed, Item.class ), malformed );
        }
        // An empty element between two commas.
        assertThrows( JsonException.class, () -> json.fromJson( "[1,,2]", List.class ) );
        // An array where an object is expected.
        assertThrows( JsonException.class, () -> json.fromJson( "[1]", Item.class ) );
        // there is no instance of an interface without a known implementation
        assertThrows( JsonException.class, () -> json.fromJson( "{}", Runnable.class ) );
    }
}
