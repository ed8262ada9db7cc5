package com.inet.lib.json;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Collects the values of a JSON object whose instance can only be created after the whole object was read.
 */
class PendingObject {

    /**
     * The values of the known fields, by field name.
     */
    final HashMap<String, Object> fieldValues = new HashMap<>();

    /**
     * The not yet parsed values of the other keys, by key.
     */
    final HashMap<String, Object> rawValues = new HashMap<>();

    private final TypeInfo typeInfo;

    /**
     * Creates a pending object.
     *
     * @param typeInfo the declared type of the object
     */
    PendingObject( TypeInfo typeInfo ) {
        this.typeInfo = typeInfo;
    }

    /**
     * Creates the object from the collected values.
     *
     * @return the object
     */
    Object build() {
        // The concrete type is resolved from both maps, which is why the instance can only be
        // created after the whole object was read.
        TypeInfo concrete = TypeInfo.forType( typeInfo.resolveType( fieldValues, rawValues ) );
        Object obj = concrete.newInstance();
        try {
            for( Map.Entry<String, Object> entry : fieldValues.entrySet() ) {
                // Every key of fieldValues must be a field of the concrete class. Unlike the raw
                // keys below, a missing field is not handled here.
                concrete.getField( entry.getKey() ).set( obj, entry.getValue() );
            }
            // the other keys are read now that the fields of the concrete class are known
            for( Map.Entry<String, Object> entry : rawValues.entrySet() ) {
                // Each raw value is parsed on its own with a fresh reader. The cast requires
                // rawValues to hold JSON text as strings.
                JsonReader reader = new JsonReader( new FastStringReader( (String)entry.getValue() ), null, new JsonTypeResolver() );
                Field field = concrete.getField( entry.getKey() );
                // A key without a field in the concrete class is passed to handleUnknownField
                // together with the new object.
                if( field == null ) {
                    reader.handleUnknownField( obj, entry.getKey() );
                } else {
                    field.set( obj, reader.readValue( field.getGenericType() ) );
                }
            }
        } catch( IOException | IllegalAccessException e ) {
            throw JsonException.create( e );
        }
        return obj;
    }
}
