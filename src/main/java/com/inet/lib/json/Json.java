package com.inet.lib.json;

import com.inet.annotations.InternalApi;
import com.inet.lib.io.StringBuilderWriter;
import com.inet.lib.io.UTF8StreamReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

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
        // The cast selects the Type overload.
        return fromJson( json, (Type)type );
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
        try {
            // The string reader holds nothing to release, so it is not closed.
            return read( new FastStringReader( json ), type, null );
        } catch( IOException e ) {
            // for example the end of the data within a value
            throw JsonException.create( e );
        }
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
        // The whole array is decoded first; malformed UTF-8 becomes U+FFFD.
        return fromJson( new String( json, StandardCharsets.UTF_8 ), (Type)type );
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
        // The reader reads ahead up to 8192 bytes, so bytes after the JSON value may be consumed;
        // input is not closed here.
        return read( new UTF8StreamReader( input ), type, null );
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
        // Closing the reader is left to the caller.
        return read( reader.reader, type, null );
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
        // A null resolver means the default JsonTypeResolver.
        return read( reader.reader, type, typeResolver );
    }

    /**
     * Reads an object from JSON data.
     *
     * @param reader the JSON data
     * @param type the type of the result
     * @param typeResolver resolves the types of the values, null for the declared types
     * @param <T> the type of the result
     * @return the object
     * @throws IOException if reading fails
     * @throws JsonException if the data can not be read
     */
    @SuppressWarnings( "unchecked" )
    private static <T> T read( Reader reader, Type type, JsonTypeResolver typeResolver ) throws IOException, JsonException {
        try {
            // JsonException is itself a RuntimeException; create returns it unchanged instead of
            // wrapping it again. IOExceptions pass through to the caller.
            return (T)new JsonReader( reader, null, typeResolver != null ? typeResolver : new JsonTypeResolver() ).readValue( type );
        } catch( RuntimeException e ) {
            // for example a JSON array for a type that is no collection
            throw JsonException.create( e );
        }
    }

    /**
     * Writes an object as JSON string.
     *
     * @param obj the object
     * @return the JSON string
     * @throws JsonException if the object can not be written
     */
    public String toJson( Object obj ) throws JsonException {
        // The writer only appends to memory, so an IOException here can only come from JsonWriter.
        StringBuilderWriter writer = new StringBuilderWriter();
        try {
            new JsonWriter( writer ).writeValue( obj );
        } catch( IOException e ) {
            throw JsonException.create( e );
        }
        return writer.toString();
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
        // The writer is not closed, so the caller's stream stays open.
        new JsonWriter( writer.writer ).writeValue( obj );
        // the writer is not always closed by the caller, e.g. if it writes to a servlet response
        writer.writer.flush();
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
        // Each call wraps out in a new UTF-8 writer; it is flushed but out is never closed here.
        toJson( obj, new EncodedWriter( out ) );
    }
}
