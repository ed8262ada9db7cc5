package com.inet.lib.json;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Writes Java objects as JSON, with the types of {@link TypeInfo} that {@link JsonReader} reads back. Characters
 * outside of ASCII are escaped, so the output is the same in every byte encoding that extends ASCII.
 */
class JsonWriter {

    private final Writer out;

    /**
     * Create a writer.
     *
     * @param out the target
     */
    JsonWriter( Writer out ) {
        this.out = out;
    }

    /**
     * Writes a value with the JSON type of its class.
     *
     * @param value the value, can be null
     * @throws IOException if writing fails
     * @throws JsonException if a field can not be read
     */
    void writeValue( Object value ) throws IOException {
        if( value == null ) {
            out.write( "null" );
            return;
        }
        TypeInfo typeInfo = TypeInfo.forType( value.getClass() );
        switch( typeInfo.getJsonType() ) {
            case TypeInfo.JSON_DATE:
                // read back as epoch milliseconds
                out.write( Long.toString( ((Date)value).getTime() ) );
                break;
            case TypeInfo.JSON_ENUM:
                // Enums are written by name, not by ordinal.
                writeString( ((Enum<?>)value).name() );
                break;
            case TypeInfo.JSON_QUOTE:
            case TypeInfo.JSON_CHAR:
                writeString( value.toString() );
                break;
            // JSON_BYTES uses the same bracketed list as other arrays, one element per entry.
            case TypeInfo.JSON_BYTES:
            case TypeInfo.JSON_ARRAY:
                out.write( '[' );
                for( int i = 0; i < Array.getLength( value ); i++ ) {
                    if( i > 0 ) {
                        out.write( ',' );
                    }
                    writeValue( Array.get( value, i ) );
                }
                out.write( ']' );
                break;
            case TypeInfo.JSON_COLLECTION:
                out.write( '[' );
                boolean first = true;
                for( Object item : (Collection<?>)value ) {
                    if( !first ) {
                        out.write( ',' );
                    }
                    first = false;
                    writeValue( item );
                }
                out.write( ']' );
                break;
            case TypeInfo.JSON_MAP:
                out.write( '{' );
                first = true;
                for( Map.Entry<?, ?> entry : ((Map<?, ?>)value).entrySet() ) {
                    if( !first ) {
                        out.write( ',' );
                    }
                    first = false;
                    // the key is always a string, read back with the key type of the map
                    Object key = entry.getKey();
                    // Date keys use epoch milliseconds like Date values, so a date one second
                    // after the epoch gives the key "1000"; a null key becomes "null".
                    writeString( key instanceof Enum ? ((Enum<?>)key).name() : key instanceof Date ? Long.toString( ((Date)key).getTime() ) : String.valueOf( key ) );
                    out.write( ':' );
                    writeValue( entry.getValue() );
                }
                out.write( '}' );
                break;
            case TypeInfo.JSON_OBJECT:
                out.write( '{' );
                first = true;
                // Every field from TypeInfo.getFields is written, in that order; a null value is
                // written as null.
                for( Field field : typeInfo.getFields() ) {
                    if( !first ) {
                        out.write( ',' );
                    }
                    first = false;
                    writeString( field.getName() );
                    out.write( ':' );
                    try {
                        writeValue( field.get( value ) );
                    } catch( IllegalAccessException e ) {
                        throw JsonException.create( e );
                    }
                }
                out.write( '}' );
                break;
            default:
                // booleans and numbers
                out.write( value.toString() );
        }
    }

    /**
     * Writes a quoted string.
     *
     * @param str the string
     * @throws IOException if writing fails
     */
    private void writeString( String str ) throws IOException {
        out.write( '"' );
        for( int i = 0; i < str.length(); i++ ) {
            char c = str.charAt( i );
            switch( c ) {
                // Strings are always written with double quotes, so a single quote needs no
                // escape; '/' is also left as is.
                case '"':
                case '\\':
                    out.write( '\\' );
                    out.write( c );
                    break;
                case '\n':
                    out.write( "\\n" );
                    break;
                case '\r':
                    out.write( "\\r" );
                    break;
                case '\t':
                    out.write( "\\t" );
                    break;
                default:
                    // Control characters below 0x20 and everything from 0x7F up use a
                    // six-character escape with lower-case hex, so 'é' (0xE9) becomes backslash,
                    // u, 00e9; a surrogate pair becomes two escapes, which readString joins back
                    // in order. Backspace and form feed also take this form, which readString
                    // accepts.
                    if( c < 0x20 || c > 0x7E ) {
                        out.write( String.format( "\\u%04x", (int)c ) );
                    } else {
                        out.write( c );
                    }
            }
        }
        out.write( '"' );
    }
}
