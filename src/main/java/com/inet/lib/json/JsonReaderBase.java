package com.inet.lib.json;

import java.io.IOException;
import java.util.Map;

/**
 * Common base of the readers that create Java objects from JSON data.
 */
abstract class JsonReaderBase {

    /**
     * Resolves the types of the values to read.
     */
    final JsonTypeResolver typeResolver;

    /**
     * May be null, in which case every unknown field is an error.
     */
    private final Map<Class<?>, Map<String, String>> ignoredFields;

    /**
     * Creates a reader.
     *
     * @param ignoredFields a map of classes to field names that should be ignored
     * @param typeResolver the {@link JsonTypeResolver} to resolve the type for a JSON object
     */
    JsonReaderBase( Map<Class<?>, Map<String, String>> ignoredFields, JsonTypeResolver typeResolver ) {
        this.ignoredFields = ignoredFields;
        this.typeResolver = typeResolver;
    }

    /**
     * Reads the next value without converting it.
     *
     * @return the raw value
     * @throws IOException if reading fails
     */
    abstract Object read() throws IOException;

    /**
     * Returns the number to use for a value read as the given number.
     *
     * @param number the number read
     * @return the value to use
     */
    Object convertNumber( Number number ) {
        // Identity here; every number JsonReader converts passes through this hook, so a subclass
        // can replace the boxed value.
        return number;
    }

    /**
     * Handles the value of a key that has no field in the object. The value is skipped if the key is one of the
     * ignored fields of the class of the object.
     *
     * @param obj the object that is being filled
     * @param name the key
     * @throws IOException if reading the value fails
     * @throws JsonException if the key is not an ignored field
     */
    void handleUnknownField( Object obj, String name ) throws IOException {
        Map<String, String> ignored = ignoredFields == null ? null : ignoredFields.get( obj.getClass() );
        if( ignored == null || !ignored.containsKey( name ) ) {
            throw new JsonException( "Unknown field '" + name + "' in " + obj.getClass().getName() );
        }
        // The value of the ignored key is consumed through read(), leaving the reader at the next
        // ',' or '}'.
        read();
    }

    /**
     * Returns the string to use for a string value read.
     *
     * @param str the string read
     * @return the string to use
     */
    String prepareString( String str ) {
        // Identity here; JsonReader passes every quoted string, keys included, through this hook.
        return str;
    }
}
