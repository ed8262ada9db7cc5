package com.inet.lib.json;

import com.inet.annotations.InternalApi;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;

/**
 * Resolves the Java type of a value while JSON is read. Subclasses override the methods to choose the type from the
 * values already read.
 */
@InternalApi
public class JsonTypeResolver {

    /**
     * Returns the type to read the value of a field with.
     *
     * @param object the object that is being filled
     * @param field the field whose value is read next
     * @return the type of the value
     */
    protected Type getGenericType( Object object, Field field ) {
        Type type = field.getGenericType();
        // a type variable such as T or T[] can not be resolved from the field, its bound is used
        return type instanceof Class || type instanceof ParameterizedType ? type : field.getType();
    }

    /**
     * Returns the type to read the value of a map entry with.
     *
     * @param key the key of the entry
     * @param defaultType the value type of the map, may be null
     * @return the type of the value
     */
    protected Type getMapValueType( Object key, Type defaultType ) {
        // JsonReader passes the returned type back as defaultType for the next key, so a type
        // chosen here carries over to later entries.
        return defaultType;
    }

    /**
     * Returns the type to read the next item of a collection with.
     *
     * @param list the items already read
     * @param defaultType the item type of the collection
     * @return the type of the next item
     */
    protected Type getCollectionValueType( Collection<Object> list, Type defaultType ) {
        // Called once before every item, with the items already added.
        return defaultType;
    }
}
