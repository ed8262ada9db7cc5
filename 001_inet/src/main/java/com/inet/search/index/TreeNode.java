package com.inet.search.index;

import com.inet.lib.json.Bon;
import com.inet.search.command.SearchCondition;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementation of a tree node.
 */
@SuppressWarnings("unchecked")
abstract class TreeNode
{
    /**
     * Null keys sort after all others, so binary search accepts a null key.
     */
    private final static Comparator NULLS_LAST_ORDER = Comparator.nullsLast( Comparator.naturalOrder() );

    /**
     * A node is split if it has more than MAX_ENTRIES entries.
     */
    static final int                MAX_ENTRIES      = (4096 - 1 - 6) / 8;

    /**
     * Sorted keys of the node.
     */
    @Nonnull
    private Object[]                keys;

    /**
     * Create a new tree node.
     *
     * @param keys keys of the node
     */
    TreeNode( @Nonnull Object[] keys )
    {
        this.keys = keys;
    }

    /**
     * Read a persistent tree node.
     *
     * @param in stream to read from
     * @param m bon serializer/deserializer
     * @param tokenClass datatype for tokens
     * @throws IOException if read failed
     */
    TreeNode( Bon m, InputStream in, Class<?> tokenClass ) throws IOException
    {
        // The key array is read back with the token class as its component type so the keys keep
        // their type.
        this.keys = Objects.requireNonNull( (Object[])m.fromBinary( in, Array.newInstance( tokenClass, 0 ).getClass(), null, null ) );
    }

    /**
     * @return true if this node is an inner node with child nodes
     */
    abstract boolean isInnerNode();

    /**
     * Write this node to a stream.
     *
     * @param m bon serializer/deserializer
     * @param out stream to write in
     * @throws IOException if write failed.
     */
    void write( Bon m, OutputStream out ) throws IOException
    {
        m.toBinary( keys, out );
    }

    /**
     * Insert a new value to this node.
     *
     * @param id of the value
     * @param key to be inserted
     * @return true if this node was modified and must be stored
     */
    abstract boolean insert( Object id, @Nonnull Comparable<?> key );

    /**
     * Remove a value of the tree.
     *
     * @param id of the value
     * @param key to be removed
     * @return true if this node was modified and must be stored
     */
    abstract boolean remove( Object id, @Nonnull Comparable<?> key );

    /**
     * Search for a range of entries that match a given value and operator.
     *
     * @param start first index of entries to search
     * @param end last index of entries to search plus one
     * @param value the searched value
     * @param operator the search operator
     * @param result result holder for the matching ids
     * @param tag passed to the result holder
     * @param query passed to the result holder
     * @return true to continue search, false to stop it
     */
    abstract boolean searchRange( int start, int end, Object value, SearchCondition.SearchTermOperator operator, SearchResultHolder<?, ?> result, String tag, String query );

    /**
     * Collect all elements below this node into the result holder of the search.
     *
     * @param result result holder for the matching ids
     * @param tag passed to the result holder
     * @return true to continue search, false to stop it
     */
    abstract boolean collectAll( SearchResultHolder<?, ?> result, String tag );

    /**
     * @return the number of tokens and refs this node is storing
     */
    abstract int size();

    /**
     * @return create a iterator over this node and the childs
     */
    @Nonnull
    Iterator iterator( boolean forward, boolean iterateKeys, Comparable<?> startKey )
    {
        return new NodeIterator( this, forward, iterateKeys, startKey );
    }

    /**
     * Split this node into two nodes.
     */
    abstract IndexBatch split();

    int indexOf( Object obj )
    {
        // Binary search result: a found index, or -(insertion point) - 1 when the key is missing.
        return Arrays.binarySearch( keys, obj, NULLS_LAST_ORDER );
    }

    void insertKey( int index, @Nonnull Object key )
    {
        keys = insertAt( keys, index, key );
    }

    void removeKey( int index )
    {
        keys = removeAt( keys, index );
    }

    boolean search( Object key, SearchCondition.SearchTermOperator op, SearchResultHolder<?, ?> result, String tag, String query )
    {
        int start;
        int end;
        switch( op )
        {
            // LT and LE take entries from 0; GT and GE take entries up to size().
            case LT:
                int ltIndex = indexOf( key );
                if( ltIndex >= 0 )
                {
                    // In an inner node the child left of an equal separator holds smaller keys.
                    end = isInnerNode() ? ltIndex + 1 : ltIndex;
                }
                else
                {
                    end = -ltIndex - 1;
                    // When isInnerNode() is true the node has one more entry than keys, so the child at
                    // the insertion point is included too.
                    if( isInnerNode() )
                    {
                        end++;
                    }
                }
                start = 0;
                break;
            case LE:
                int leIndex = indexOf( key );
                if( leIndex >= 0 )
                {
                    // In an inner node an equal key is in the child right of the separator.
                    end = isInnerNode() ? leIndex + 2 : leIndex + 1;
                }
                else
                {
                    end = -leIndex - 1;
                    if( isInnerNode() )
                    {
                        end++;
                    }
                }
                start = 0;
                break;
            case GT:
                int gtIndex = indexOf( key );
                if( gtIndex >= 0 )
                {
                    start = gtIndex + 1;
                }
                else
                {
                    start = -gtIndex - 1;
                }
                end = size();
                break;
            case GE:
                int geIndex = indexOf( key );
                if( geIndex >= 0 )
                {
                    start = geIndex;
                }
                else
                {
                    start = -geIndex - 1;
                }
                end = size();
                break;
            case BETWEEN:
                // The key is a two-element array holding the lower and upper bound.
                Object[] betweenRange = (Object[])key;
                int beforeStart = indexOf( betweenRange[0] );
                if( beforeStart >= 0 )
                {
                    start = beforeStart;
                }
                else
                {
                    start = -beforeStart - 1;
                }
                int betweenEnd = indexOf( betweenRange[1] );
                if( betweenEnd >= 0 )
                {
                    end = isInnerNode() ? betweenEnd + 2 : betweenEnd + 1;
                }
                else
                {
                    end = -betweenEnd - 1;
                    if( isInnerNode() )
                    {
                        end++;
                    }
                }
                break;
            case NOT_BETWEEN:
                Object[] notBetweenRange = (Object[])key;
                int notBetweenStart = indexOf( notBetweenRange[0] );
                int lowerEnd;
                if( notBetweenStart >= 0 )
                {
                    lowerEnd = isInnerNode() ? notBetweenStart + 1 : notBetweenStart;
                }
                else
                {
                    lowerEnd = -notBetweenStart - 1;
                    if( isInnerNode() )
                    {
                        lowerEnd++;
                    }
                }
                int notBetweenEnd = indexOf( notBetweenRange[1] );
                if( notBetweenEnd >= 0 )
                {
                    start = notBetweenEnd + 1;
                }
                else
                {
                    start = -notBetweenEnd - 1;
                }
                // entries below the lower bound
                if( !searchRange( 0, lowerEnd, key, op, result, tag, query ) )
                {
                    return false;
                }
                end = size();
                break;
            case StartsWith:
                Class<? extends Object> keyClass = key.getClass();
                if( keyClass == String.class )
                {
                    int startsWithIndex = indexOf( key );
                    if( startsWithIndex >= 0 )
                    {
                        start = startsWithIndex;
                    }
                    else
                    {
                        start = -startsWithIndex - 1;
                    }
                    end = prefixEnd( (String)key );
                    break;
                }
                // non-string keys are searched like Equals
            case Equals:
            case KeyEquals:
                int equalsIndex = indexOf( key );
                if( equalsIndex >= 0 )
                {
                    // When isInnerNode() is true, an exact key hit descends into the child to its
                    // right.
                    start = isInnerNode() ? equalsIndex + 1 : equalsIndex;
                    end = start + 1;
                }
                else if( isInnerNode() )
                {
                    start = -equalsIndex - 1;
                    end = start + 1;
                }
                else
                {
                    // When isInnerNode() is false and the key is not found, start and end are both 0,
                    // so the range is empty.
                    start = end = 0;
                }
                break;
            case Contains:
                Class<?> searchClass = key.getClass();
                if( searchClass == String.class )
                {
                    return searchContains( (String)key, result, tag, query );
                }
                // A non-string key gives an empty range for Contains.
                start = end = 0;
                break;
            default:
                throw new IllegalStateException( "Unknown operator: " + op );
        }
        return searchRange( start, end, key, op, result, tag, query );
    }

    /**
     * Optimized contained search.
     *
     * @param key the searched text
     * @param result result holder for the matching ids
     * @param tag passed to the result holder
     * @param query passed to the result holder
     * @return true to continue search, false to stop it
     */
    private boolean searchContains( String key, SearchResultHolder<?, ?> result, String tag, String query )
    {
        // When entries and keys match one to one, only the entries whose key contains the text are
        // visited.
        if( keys.length == size() )
        {
            // every key belongs to exactly one entry, so only the entries with matching keys are searched
            for( int i = 0; i < keys.length; i++ )
            {
                Object sub = keys[i];
                if( sub.getClass() == String.class )
                {
                    String skey = (String)sub;
                    if( skey.contains( key ) )
                    {
                        if( !searchRange( i, i + 1, key, SearchCondition.SearchTermOperator.Contains, result, tag, query ) )
                        {
                            return false;
                        }
                    }
                }
            }
            return true;
        }
        return searchRange( 0, size(), key, SearchCondition.SearchTermOperator.Contains, result, tag, query );
    }

    /**
     * Calculates the end index of the entries whose keys start with the given prefix.
     *
     * @param key the prefix
     * @return the end index
     */
    private int prefixEnd( String key )
    {
        // The prefix end is found by searching the prefix with its last character raised by one,
        // e.g. "abc" becomes "abd". The key must not be empty.
        char lastChar = key.charAt( key.length() - 1 );
        key = key.substring( 0, key.length() - 1 ) + (char)( lastChar + 1 );
        int index = indexOf( key );
        if( index >= 0 )
        {
            index = isInnerNode() ? index + 1 : index;
        }
        else
        {
            // For a missing key the end is the insertion point, plus one when isInnerNode() is true.
            index = isInnerNode() ? -index : -index - 1;
        }
        return index;
    }

    @Nonnull
    Object[] copyKeys( int start, int end )
    {
        return Arrays.copyOfRange( keys, start, end );
    }

    @Nonnull
    Object keyAt( int index )
    {
        return keys[index];
    }

    /**
     * Create a new array, copy from array and assign element.
     *
     * @param array source
     * @param index target index
     * @param element element to add
     * @return array with an element at a defined index
     */
    @Nonnull
    static <T> T[] insertAt( @Nonnull T[] array, int index, T element )
    {
        // New arrays keep the runtime component type, such as Integer[].
        T[] newArray = (T[])Array.newInstance( array.getClass().getComponentType(), array.length + 1 );
        System.arraycopy( array, 0, newArray, 0, index );
        System.arraycopy( array, index, newArray, index + 1, array.length - index );
        newArray[index] = element;
        return newArray;
    }

    @Nonnull
    static <T> T[] removeAt( @Nonnull T[] array, int index )
    {
        T[] newArray = (T[])Array.newInstance( array.getClass().getComponentType(), array.length - 1 );
        System.arraycopy( array, 0, newArray, 0, index );
        System.arraycopy( array, index + 1, newArray, index, newArray.length - index );
        return newArray;
    }

    private static class NodeIterator
            implements Iterator
    {

        private final ArrayDeque<NodeCursor> stack = new ArrayDeque<>();

        private final boolean                forward;

        private final boolean                keysOnly;

        private boolean                      hasPending;

        private Object                       next;

        private Object[]                     bucket;

        private int                          bucketIndex;

        private Comparable<?>               startKey;

        NodeIterator( TreeNode node, boolean forward, boolean keysOnly, Comparable<?> start )
        {
            this.forward = forward;
            this.keysOnly = keysOnly;
            // A null start or an empty string means the iteration is not restricted.
            if( start != null && ( start.getClass() != String.class || !( (String)start ).isEmpty() ) )
            {
                this.startKey = start;
            }
            stack.push( createCursor( node ) );
        }

        @Override
        public boolean hasNext()
        {
            if( hasPending )
            {
                return true;
            }
            if( bucket != null )
            {
                advanceBucket();
                if( hasPending )
                {
                    return true;
                }
            }
            while( true )
            {
                NodeCursor cursor;
                try
                {
                    cursor = stack.peek();
                    if( cursor == null )
                    {
                        return false;
                    }
                    TreeNode node = cursor.node;
                    int index = cursor.advance( forward );
                    if( index < 0 )
                    {
                        stack.pop();
                    }
                    else if( node.isInnerNode() )
                    {
                        final InnerNode innerNode = (InnerNode)node;
                        cursor = createCursor( innerNode.getChild( index ) );
                        stack.push( cursor );
                    }
                    else if( keysOnly )
                    {
                        next = node.keyAt( index );
                        break;
                    }
                    else
                    {
                        next = ( (LeafIndex)node ).getValue( index );
                        // A bucket holds several values; its null slots are skipped.
                        if( next.getClass() == ValueBucket.class )
                        {
                            bucket = ( (ValueBucket)next ).getValues();
                            bucketIndex = 0;
                            advanceBucket();
                            if( hasPending )
                            {
                                break;
                            }
                            else
                            {
                                continue;
                            }
                        }
                        else
                        {
                            break;
                        }
                    }
                }
                catch( ArrayIndexOutOfBoundsException ex )
                {
                    // retry with the current cursor stack
                }
            }
            hasPending = true;
            return true;
        }

        @Nullable
        private NodeCursor createCursor( @Nonnull TreeNode child )
        {
            if( startKey == null )
            {
                return new NodeCursor( child, forward );
            }
            int startIndex = child.indexOf( startKey );
            if( startIndex < 0 )
            {
                startIndex = -startIndex - 1;
            }
            else if( child.isInnerNode() )
            {
                // in an inner node a key equal to a separator is in the child right of it
                startIndex++;
            }
            int endIndex;
            if( startKey.getClass() == String.class )
            {
                // A string start limits the range to keys with that prefix; any other start limits
                // it to a single entry.
                endIndex = child.prefixEnd( (String)startKey );
            }
            else
            {
                endIndex = startIndex + 1;
            }
            return new NodeCursor( child, startIndex, endIndex, forward );
        }

        private void advanceBucket()
        {
            next = null;
            while( bucketIndex < bucket.length )
            {
                next = bucket[bucketIndex++];
                if( next != null )
                {
                    hasPending = true;
                    return;
                }
            }
            bucket = null;
        }

        @Override
        public Object next()
        {
            if( hasPending || hasNext() )
            {
                Object result = next;
                next = null;
                hasPending = false;
                return result;
            }
            throw new NoSuchElementException();
        }

    }

    private static class NodeCursor
    {

        private TreeNode node;

        /**
         * Current position.
         */
        private int      index;

        /**
         * Last position.
         */
        private int      limit;

        /**
         * Create a new cursor over all entries of the node.
         *
         * @param node the node
         * @param forward the direction
         */
        NodeCursor( TreeNode node, boolean forward )
        {
            super();
            this.node = node;
            if( forward )
            {
                // Starts one before the first entry because advance increments before it reads.
                index = -1;
                limit = node.size();
            }
            else
            {
                index = node.size();
                limit = -1;
            }
        }

        /**
         * Create a new cursor over a range of entries.
         *
         * @param node the node
         * @param first first position
         * @param last end position
         * @param forward the direction
         */
        NodeCursor( TreeNode node, int first, int last, boolean forward )
        {
            super();
            this.node = node;
            // Backward the cursor starts after the last position and stops before the first.
            this.index = forward ? first - 1 : last;
            this.limit = forward ? last : first - 1;
        }

        /**
         * Move position to next child.
         *
         * @return the next position, -1 if current node has no more childs
         */
        int advance( boolean forward )
        {
            // Returns -1 once the limit is reached, in either direction.
            if( forward ? ++index >= limit : --index <= limit )
            {
                return -1;
            }
            return index;
        }

    }

}
