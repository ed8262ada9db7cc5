/*
 * Stand-in for GridGain 2.x org.gridgain.grid.util.tostring.GridToStringBuilder (GridGain 2.x is not served by any
 * registry): only the member the code calls.
 */
package org.gridgain.grid.util.tostring;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.StringJoiner;

/**
 * Writes objects as text.
 */
public class GridToStringBuilder {

    /**
     * @param cls the class whose fields are written
     * @param obj the object
     * @param <T> the type of the object
     * @return the simple class name and the object's fields declared in that class, e.g. "Name [a=1, b=x]"
     */
    public static <T> String toString( Class<T> cls, T obj ) {
        StringJoiner fields = new StringJoiner( ", ", cls.getSimpleName() + " [", "]" );
        // Every instance field is written, whereas GridGain's builder heeds its exclude
        // annotations.
        for( Field field : cls.getDeclaredFields() ) {
            if( !Modifier.isStatic( field.getModifiers() ) ) {
                try {
                    field.setAccessible( true );
                    fields.add( field.getName() + "=" + field.get( obj ) );
                } catch( IllegalAccessException | RuntimeException e ) {
                    fields.add( field.getName() + "=?" );
                }
            }
        }
        return fields.toString();
    }
}
