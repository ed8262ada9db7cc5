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
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Handles the value of a key that has no field in the object.
     *
     * @param obj the object that is being filled
     * @param name the key
     * @throws IOException if reading the value fails
     */
    void handleUnknownField( Object obj, String name ) throws IOException {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Returns the string to use for a string value read.
     *
     * @param str the string read
     * @return the string to use
     */
    String prepareString( String str ) {
        throw new UnsupportedOperationException( "pending" );
    }
}
