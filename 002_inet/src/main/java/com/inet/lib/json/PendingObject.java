package com.inet.lib.json;

import java.util.HashMap;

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
        throw new UnsupportedOperationException( "pending" );
    }
}
