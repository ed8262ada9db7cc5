package com.inet.search.index;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The values of one key in a {@link SortedValueNode} when the key has more than one value. Removed values leave null
 * slots in the entries array. The bucket is a collection, so it is written as a list and read back as a list of the
 * value type.
 *
 * @param <T> the type of the values
 */
class ValueBucket<T> extends AbstractCollection<T>
{
    /**
     * The array length is the capacity, not the count. add fills the lowest null slot first, and
     * remove leaves a null slot behind.
     */
    private Object[] entries = new Object[0];

    /**
     * Counts the non-null slots. add and remove keep it in step, because entries.length also
     * counts free slots.
     */
    private int      size;

    /**
     * Add a value.
     *
     * @param value the value
     * @return true if the value was not in the bucket yet
     */
    @Override
    public boolean add( T value )
    {
        // The scan goes on past the first free slot, because the same value may sit in a later
        // slot and must not be added twice.
        int free = -1;
        for( int i = 0; i < entries.length; i++ )
        {
            Object entry = entries[i];
            if( entry == null )
            {
                if( free < 0 )
                {
                    free = i;
                }
            }
            else if( entry.equals( value ) )
            {
                return false;
            }
        }
        if( free < 0 )
        {
            // the array grows by half, so adding many values is not quadratic in copies
            free = entries.length;
            // Capacity grows from 0 to 2, 3, 4, 6, 9 as the array fills up.
            entries = Arrays.copyOf( entries, Math.max( 2, free + free / 2 ) );
        }
        entries[free] = value;
        size++;
        return true;
    }

    /**
     * Remove a value.
     *
     * @param value the value
     * @return true if the value was in the bucket
     */
    @Override
    public boolean remove( Object value )
    {
        for( int i = 0; i < entries.length; i++ )
        {
            Object entry = entries[i];
            if( entry != null && entry.equals( value ) )
            {
                entries[i] = null;
                size--;
                return true;
            }
        }
        return false;
    }

    /**
     * Get the number of values.
     *
     * @return the count
     */
    @Override
    public int size()
    {
        return size;
    }

    /**
     * Get the first value.
     *
     * @return the value
     */
    @SuppressWarnings( "unchecked" )
    T first()
    {
        for( Object entry : entries )
        {
            if( entry != null )
            {
                return (T)entry;
            }
        }
        // Returns null when the bucket has no values. "First" means the lowest slot, which after
        // removals need not be the value added earliest.
        return null;
    }

    /**
     * Get the values.
     *
     * @return the values
     */
    Iterable<T> elements()
    {
        return this;
    }

    /**
     * Iterates over the values and skips the free slots.
     *
     * @return the iterator
     */
    @Override
    public Iterator<T> iterator()
    {
        // The iterator walks the array captured here. If a later add grows the bucket, the
        // iterator keeps reading the old array.
        Object[] slots = entries;
        return new Iterator<T>()
        {
            private int next = advance( 0 );

            private int advance( int index )
            {
                while( index < slots.length && slots[index] == null )
                {
                    index++;
                }
                return index;
            }

            @Override
            public boolean hasNext()
            {
                return next < slots.length;
            }

            @Override
            @SuppressWarnings( "unchecked" )
            public T next()
            {
                if( next >= slots.length )
                {
                    throw new NoSuchElementException();
                }
                T value = (T)slots[next];
                next = advance( next + 1 );
                return value;
            }
        };
    }

    /**
     * Get the slots of the bucket; free slots are null.
     *
     * @return the slots
     */
    Object[] getEntries()
    {
        // Returns the live array, not a copy. Writing to it changes the bucket without updating
        // size.
        return entries;
    }
}
