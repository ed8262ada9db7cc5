package com.inet.shared.utils;

import com.inet.annotations.InternalApi;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;

/**
 * Enumerates the elements of several enumerations, one after the other.
 *
 * @param <E> the type of the elements
 */
@InternalApi
public class CompoundEnumeration<E> implements Enumeration<E> {

    private final Enumeration<E>[] enumerations;

    private int                    index;

    /**
     * Creates the enumeration.
     *
     * @param enumerations the enumerations in their order
     */
    public CompoundEnumeration( @Nonnull Enumeration<E>[] enumerations ) {
        // The array is kept, not copied; a null entry throws NullPointerException once reached.
        this.enumerations = enumerations;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasMoreElements() {
        // The index only moves forward past exhausted enumerations, so after this returns true
        // enumerations[index] has an element; an empty array gives false.
        for( ; index < enumerations.length; index++ ) {
            if( enumerations[index].hasMoreElements() ) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public E nextElement() {
        if( !hasMoreElements() ) {
            throw new NoSuchElementException();
        }
        return enumerations[index].nextElement();
    }
}
