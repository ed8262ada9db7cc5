package com.inet.lib.json;

import com.inet.annotations.InternalApi;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;

/**
 * A {@link ParameterizedType} built at runtime, to read generic types like <code>List&lt;GUID&gt;</code> with
 * {@link Json} or {@link Bon}.
 */
@InternalApi
public class JsonParameterizedType implements ParameterizedType {

    /**
     * For example new JsonParameterizedType(ArrayList.class, String.class) stands for
     * ArrayList<String>.
     */
    private final Class<?> rawType;

    private final Type[] typeArguments;

    /**
     * Creates a parameterized type.
     *
     * @param rawType the raw class, for example ArrayList.class
     * @param typeArguments the actual type arguments
     */
    public JsonParameterizedType( Class<?> rawType, Type... typeArguments ) {
        this.rawType = rawType;
        // The array is kept as passed, so later changes by the caller change this type.
        this.typeArguments = typeArguments;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Type[] getActualTypeArguments() {
        // The stored array itself is returned, not a copy.
        return typeArguments;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Type getRawType() {
        return rawType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Type getOwnerType() {
        // No owner, so this type only equals parameterized types without an owner.
        return null;
    }

    /**
     * Equal to any parameterized type with the same raw type, owner and type arguments, as the
     * {@link ParameterizedType} contract requires.
     */
    @Override
    public boolean equals( Object obj ) {
        if( !(obj instanceof ParameterizedType) ) {
            return false;
        }
        ParameterizedType other = (ParameterizedType)obj;
        // Any ParameterizedType implementation can match, including the JDK's own, when raw type
        // and arguments are equal.
        return rawType.equals( other.getRawType() ) && other.getOwnerType() == null && Arrays.equals( typeArguments, other.getActualTypeArguments() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // the same as the parameterized types of the JDK
        return Arrays.hashCode( typeArguments ) ^ rawType.hashCode();
    }
}
