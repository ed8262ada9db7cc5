package com.inet.search.index;

import com.inet.annotations.InternalApi;
import com.inet.error.ErrorCode;

import javax.annotation.Nonnull;

/**
 * A search result.
 * <p>
 * Results can be frozen to make them read-only. Instances of this class should be handled as immutable when frozen.
 *
 */
@InternalApi
public abstract class SearchResultHolder<ID, CONTAINER>
        implements Cloneable
{

    /**
     * Committed container that reads use; after commitPending it is the pending one.
     */
    CONTAINER container;

    /**
     * Non-null unless committed
     */
    CONTAINER pendingContainer;

    /**
     * If set the instance is frozen and no modifications are allowed
     */
    CONTAINER frozenContainer;

    /**
     * Count kept by adjustSize; it grows only by values that did not exist yet.
     */
    int size;

    boolean   modified;

    /**
     * Cleared on commit, after which the committed container may be shared.
     */
    boolean   owned = true;

    SearchResultHolder()
    {
        this.container = createContainer();
        this.pendingContainer = container;
    }

    abstract CONTAINER createContainer();

    public abstract boolean add( ID id, boolean valueAlreadyExists, String tag, String value );

    /**
     * True adds one, false (the value already exists) leaves the size, e.g. size 3 with false stays 3.
     */
    int adjustSize( boolean valueNotAlreadyExists )
    {
        if( valueNotAlreadyExists )
        {
            size++;
        }
        return size;
    }

    /**
     * Copies this instance and sets pending container to null.
     *
     * @return a copy of this instance
     */

    @Nonnull
    SearchResultHolder<ID, CONTAINER> copy()
    {
        try
        {
            SearchResultHolder<ID, CONTAINER> clone = (SearchResultHolder<ID, CONTAINER>)clone();
            // The copy has no pending container, so prepareWrite must create a fresh one before
            // the copy is written.
            clone.pendingContainer = null;
            return clone;
        }
        catch( CloneNotSupportedException e )
        {
            // Clone is supported here because the class implements Cloneable; the return only
            // satisfies the compiler.
            ErrorCode.throwAny( e );
            return null;
        }
    }

    /**
     * Adds the other ID's to this instance
     *
     * @param other holder
     */

    abstract void mergeFrom( @Nonnull SearchResultHolder<ID, CONTAINER> other );

    void setModified( boolean modified )
    {
        this.modified = modified;
    }

    void prepareWrite()
    {
        if( pendingContainer == null )
        {
            pendingContainer = createContainer();
        }
    }

    /**
     * Does nothing when nothing is pending, so calling it twice is harmless.
     */
    void commitPending()
    {
        if( pendingContainer != null )
        {
            container = pendingContainer;
            pendingContainer = null;
            owned = false;
        }
    }

    /**
     * Freezes this instance
     *
     * @throws IllegalStateException if already frozen
     */
    void freeze() throws IllegalStateException
    {
        // Freezing twice is an error instead of being ignored.
        if( frozenContainer != null )
        {
            throw new IllegalStateException();
        }
        // Pending writes are committed first so the frozen container holds them.
        commitPending();
        frozenContainer = container;
    }
}
