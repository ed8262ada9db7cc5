package com.inet.lib.json;

import com.inet.annotations.InternalApi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;

/**
 * Converts Java objects to JSON and back.
 */
@InternalApi
public class Json {

    /**
     * Reads an object from a JSON string.
     *
     * @param json the JSON data
     * @param type the class of the result
     * @param <T> the type of the result
     * @return the object
     * @throws JsonException if the data can not be read
     */
    public <T> T fromJson( String json, Class<T> type ) throws JsonException {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Reads an object of a generic type from a JSON string.
     *
     * @param json the JSON data
     * @param type the type of the result, for example a {@link JsonParameterizedType}
     * @param <T> the type of the result
     * @return the object
     * @throws JsonException if the data can not be read
     */
    public <T> T fromJson( String json, Type type ) throws JsonException {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Reads an object from JSON data.
     *
     * @param json the JSON data
     * @param type the class of the result
     * @param <T> the type of the result
     * @return the object
     * @throws JsonException if the data can not be read
     */
    public <T> T fromJson( byte[] json, Class<T> type ) throws JsonException {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Reads an object from a stream of JSON data.
     *
     * @param input the JSON data
     * @param type the class of the result
     * @param <T> the type of the result
     * @return the object
     * @throws IOException if reading the stream fails
     * @throws JsonException if the data can not be read
     */
    public <T> T fromJson( InputStream input, Class<T> type ) throws IOException, JsonException {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Reads an object from an encoded reader.
     *
     * @param reader the JSON data
     * @param type the type of the result
     * @param <T> the type of the result
     * @return the object
     * @throws IOException if reading fails
     * @throws JsonException if the data can not be read
     */
    public <T> T fromJson( EncodedReader reader, Type type ) throws IOException, JsonException {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Reads an object from an encoded reader, with a resolver for the types of the values.
     *
     * @param reader the JSON data
     * @param type the class of the result
     * @param typeResolver resolves the types of the values
     * @param <T> the type of the result
     * @return the object
     * @throws IOException if reading fails
     * @throws JsonException if the data can not be read
     */
    public <T> T fromJson( EncodedReader reader, Class<T> type, JsonTypeResolver typeResolver ) throws IOException, JsonException {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Writes an object as JSON string.
     *
     * @param obj the object
     * @return the JSON string
     * @throws JsonException if the object can not be written
     */
    public String toJson( Object obj ) throws JsonException {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Writes an object as JSON to an encoded writer.
     *
     * @param obj the object
     * @param writer the target
     * @throws IOException if writing fails
     * @throws JsonException if the object can not be written
     */
    public void toJson( Object obj, EncodedWriter writer ) throws IOException, JsonException {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Writes an object as JSON to a stream.
     *
     * @param obj the object
     * @param out the target
     * @throws IOException if writing fails
     * @throws JsonException if the object can not be written
     */
    public void toJson( Object obj, OutputStream out ) throws IOException, JsonException {
        throw new UnsupportedOperationException( "pending" );
    }
}
