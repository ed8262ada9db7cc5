package com.inet.shared.utils;

import com.inet.annotations.InternalApi;

import java.util.Enumeration;

import javax.annotation.Nonnull;

/**
 * Enumerates the elements of several enumerations, one after the other.
 *
 * @param <E> the type of the elements
 */
@InternalApi
public class CompoundEnumeration<E> implements Enumeration<E> {

    private final Enumeration<E>[] enumerations;

    /**
     * Creates the enumeration.
     *
     * @param enumerations the enumerations in their order
     */
    public CompoundEnumeration( @Nonnull Enumeration<E>[] enumerations ) {
        this.enumerations = enumerations;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasMoreElements() {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public E nextElement() {
        throw new UnsupportedOperationException( "pending" );
    }
}
