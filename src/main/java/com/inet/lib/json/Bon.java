package com.inet.lib.json;

import com.inet.annotations.InternalApi;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.io.UTF8StreamReader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * Converts Java objects to a binary object notation and back, with the same type rules as {@link Json}: each object
 * is a block of its JSON data in UTF-8 after the length of the block as 4 bytes, so that several objects can follow
 * each other in one stream and each read takes exactly the bytes of one object.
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
        return fromBinary( input, type, null, null );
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
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public <T> T fromBinary( InputStream input, Type type, Map<Class<?>, Map<String, String>> ignoredFields, JsonTypeResolver typeResolver ) throws IOException {
        DataInputStream in = new DataInputStream( input );
        // The length is a big-endian int as written by toBinary; a negative value makes the array
        // creation throw.
        byte[] data = new byte[in.readInt()];
        // Reading exactly the block throws EOFException on a short stream and leaves the next
        // object's bytes unread.
        in.readFully( data );
        // Decoding a copy keeps the read-ahead of the UTF-8 reader away from the following object.
        Reader reader = new UTF8StreamReader( new ByteArrayInputStream( data ) );
        // Without a resolver the default JsonTypeResolver is used.
        return (T)new JsonReader( reader, (Map)ignoredFields, typeResolver != null ? typeResolver : new JsonTypeResolver() ).readValue( type );
    }

    /**
     * Writes an object to a stream.
     *
     * @param obj the object
     * @param out the target
     * @throws IOException if writing fails
     */
    public void toBinary( Object obj, OutputStream out ) throws IOException {
        // The whole JSON is built in memory first, because its length must precede it.
        FastByteArrayOutputStream buffer = new FastByteArrayOutputStream();
        // toJson flushes its writer, so the buffer holds every encoded byte here.
        new Json().toJson( obj, buffer );
        byte[] data = buffer.toByteArray();
        // DataOutputStream writes straight through and is not closed, so out stays open; a 2-byte
        // body is preceded by 00 00 00 02.
        new DataOutputStream( out ).writeInt( data.length );
        out.write( data );
    }
}
