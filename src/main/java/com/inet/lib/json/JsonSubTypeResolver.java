package com.inet.lib.json;

import com.inet.annotations.InternalApi;

import java.util.HashMap;
import java.util.Map;

/**
 * Chooses the concrete class of a JSON object from its content, for types whose instances can only be created after
 * the object was read.
 *
 * @param <T> the declared base type
 */
@InternalApi
public interface JsonSubTypeResolver<T> {

    /**
     * Returns the class to create for a JSON object.
     *
     * @param json the values already read for the known fields
     * @param reader the not yet parsed values of the other fields
     * @return the class to create
     * @throws JsonException if no class can be determined
     */
    Class<? extends T> getTypeFor( Map<String, Object> json, HashMap<String, Object> reader ) throws JsonException;
}
