package com.inet.search.index;

/**
 * The values of one key in a {@link SortedValueNode} when the key has more than one value. Removed values leave null
 * slots in the entries array.
 *
 * @param <T> the type of the values
 */
class ValueBucket<T>
{
    private Object[] entries = new Object[0];

    private int      size;

    /**
     * Add a value.
     *
     * @param value the value
     * @return true if the value was not in the bucket yet
     */
    boolean add( T value )
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Remove a value.
     *
     * @param value the value
     * @return true if the value was in the bucket
     */
    boolean remove( Object value )
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Get the number of values.
     *
     * @return the count
     */
    int size()
    {
        return size;
    }

    /**
     * Get the first value.
     *
     * @return the value
     */
    T first()
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Get the values.
     *
     * @return the values
     */
    Iterable<T> elements()
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Get the slots of the bucket; free slots are null.
     *
     * @return the slots
     */
    Object[] getEntries()
    {
        return entries;
    }
}
