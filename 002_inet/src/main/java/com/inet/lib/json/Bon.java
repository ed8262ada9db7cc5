package com.inet.lib.json;

import com.inet.annotations.InternalApi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * Converts Java objects to a binary object notation and back, with the same type rules as {@link Json}.
 */
@InternalApi
public class Bon {

    /**
     * Reads an object from a stream.
     *
     * @param input the binary data
     * @param type the class of the result
     * @param <T> the type of the result
     * @return the object
     * @throws IOException if reading fails
     */
    public <T> T fromBinary( InputStream input, Class<T> type ) throws IOException {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Reads an object from a stream.
     *
     * @param input the binary data
     * @param type the type of the result
     * @param ignoredFields a map of classes to field names that should be ignored, may be null
     * @param typeResolver resolves the types of the values, may be null
     * @param <T> the type of the result
     * @return the object
     * @throws IOException if reading fails
     */
    public <T> T fromBinary( InputStream input, Type type, Map<Class<?>, Map<String, String>> ignoredFields, JsonTypeResolver typeResolver ) throws IOException {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Writes an object to a stream.
     *
     * @param obj the object
     * @param out the target
     * @throws IOException if writing fails
     */
    public void toBinary( Object obj, OutputStream out ) throws IOException {
        throw new UnsupportedOperationException( "pending" );
    }
}
