package com.inet.search.index;

import com.inet.lib.json.Bon;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.search.command.SearchCondition;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Leaf node in the B+ (plus) tree that contains values
 */
class SortedValueNode extends IndexNode
{
    // values within a bucket is created when more than one id (bucket) has the same value)
    // the bucket class is deserialized as list
    @Nonnull
    private Object[] values;

    /**
     * Creates an empty leaf node
     */
    SortedValueNode()
    {
        this( new Object[0], new Object[0] );
    }

    /**
     * Creates a new leaf node.
     *
     * @param keys the keys
     * @param values the values
     */
    SortedValueNode( @Nonnull Object[] keys, @Nonnull Object[] values )
    {
        super(keys);
        this.values = values;
    }

    /**
     * Loads a node from binary data. Data is read from the stream.
     *
     * @param bon the engine that deserialize the nodes
     * @param in the stream to read
     * @param valueType the value type (very expensive to leave for deserialization)
     * @param keyType the key type (very expensive to leave for deserialization)
     * @throws IOException if building the node fails
     */
    @SuppressWarnings( "unchecked" )
    SortedValueNode( Bon bon, InputStream in, Class<?> valueType, Class<?> keyType ) throws IOException
    {
        super( bon, in, keyType );

        List<ValueBucket<Object>> valuesList = bon.fromBinary( in, new JsonParameterizedType( List.class, new JsonParameterizedType( ValueBucket.class, valueType ) ), null, null );
        values = new Object[valuesList.size()];
        for( int i = 0; i < values.length; i++ )
        {
            ValueBucket<Object> bucket = valuesList.get( i );
            // Buckets with a single id are unwrapped back to the bare id, so memory holds either
            // form.
            values[i] = bucket.size() == 1 ? bucket.first() : bucket;
        }
    }

    @Override
    boolean isBranch()
    {
        return false;
    }

    @Override
    @SuppressWarnings( "unchecked" )
    void writeTo( Bon bon, OutputStream out ) throws IOException
    {
        super.writeTo( bon, out );
        // Every slot is written as a bucket, even single ids, so the reader can always parse a
        // list of buckets.
        Object[] wValues = new Object[values.length];
        for( int i = 0; i < wValues.length; i++ )
        {
            Object value = values[i];
            if( value.getClass() == ValueBucket.class )
            {
                wValues[i] = value;
            }
            else
            {
                ValueBucket<Object> bucket = new ValueBucket<>();
                bucket.add( value );
                wValues[i] = bucket;
            }
        }
        bon.toBinary( wValues, out );
    }

    @Override
    @SuppressWarnings( "unchecked" )
    boolean insertValue( Object value, @Nonnull Comparable<?> key )
    {
        int pos = indexOf( key );
        if( pos < 0 )
        {
            pos = -pos - 1;
            insertAt( pos, key );
            values = insertElement( values, pos, value );
            return true;
        }
        Object storedValue = values[pos];
        if( storedValue.getClass() == ValueBucket.class )
        {
            ValueBucket<Object> bucket = (ValueBucket<Object>)storedValue;
            // Adding to an existing bucket may return false, which the caller sees as no change.
            return bucket.add( value );
        }
        else
        {
            ValueBucket<Object> bucket = new ValueBucket<>();
            bucket.add( storedValue );
            bucket.add( value );
            values[pos] = bucket;
            return true;
        }
    }

    @Override
    @SuppressWarnings( "unchecked" )
    boolean removeValue( Object value, @Nullable Comparable<?> key )
    {
        // Returns true whenever the node key exists, even if the id was not found in its slot.
        int pos = indexOf( key );
        if( pos >= 0 )
        {
            Object storedValue = values[pos];
            if( storedValue.getClass() == ValueBucket.class )
            {
                // we have stored a bucket as value -> remove from bucket
                // then three cases
                // 1) id found and removed => fine
                // 2) id found and removed => bucket is empty => remove the id
                // 3) id not found => fine
                ValueBucket<Object> bucket = (ValueBucket<Object>)storedValue;
                bucket.remove( value );
                if( bucket.size() > 0 )
                {
                    return true;
                }
                // the bucket is empty
                removeAt( pos );
                values = removeElement( values, pos );
            }
            else
            {
                // it is not a bucket, remove it if the value is equal
                if( storedValue.equals( value ) )
                {
                    removeAt( pos );
                    values = removeElement( values, pos );
                }
            }
            return true;
        }
        return false;
    }

    @Override
    boolean searchRange( int from, int to, Object key, SearchCondition condition, SearchResultHolder<?,?> result, String tag, String token )
    {
        for( int i = from; i < to; i++ )
        {
            Object entry = getEntry( i );
            if( entry == null && key != null )
            {
                // the null token of the items without a value is in no range; only a search for null finds it
                continue;
            }
            // A hit counts as exact only when the node key equals the searched key; the other hits
            // in the range are passed on as non-exact.
            boolean exactMatch = Objects.equals( entry, key );
            if( !addToHolder( result, values[i], exactMatch, tag, token, condition ) )
            {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings( "unchecked" )
    private static boolean addToHolder( SearchResultHolder result, Object matchedValue, boolean exactMatch, String tag, String token, SearchCondition condition )
    {
        boolean limit;
        if( matchedValue != null )
        {
            if( matchedValue.getClass() == ValueBucket.class )
            {
                ValueBucket<Object> bucket = (ValueBucket<Object>)matchedValue;
                limit = true;
                for( Object id : bucket.elements() )
                {
                    if( id != null )
                    {
                        // All ids in a bucket are added even after one add asks to stop; the
                        // result is false if any add did.
                        limit &= result.add( id, exactMatch, tag, token, condition );
                    }
                }
            }
            else
            {
                limit = result.add( matchedValue, exactMatch, tag, token, condition );
            }
        }
        else
        {
            // nothing to add, continue the search
            limit = true;
        }
        return limit;
    }

    @Override
    boolean collectAll( SearchResultHolder<?,?> result, String tag, SearchCondition condition )
    {
        for( int i = 0; i < values.length; i++ )
        {
            Object obj = getEntry( i );
            // Null and empty keys are not counted as values when collecting everything.
            if( obj != null && !"".equals( obj ) )
            {
                if( !addToHolder( result, values[i], true, tag, "", condition ) )
                {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    int size()
    {
        return values.length;
    }

    @Override
    PendingIndexUpdate split()
    {
        PendingIndexUpdate split = new PendingIndexUpdate();
        // For an odd size the right half gets the extra entry, e.g. 5 gives 2 left and 3 right;
        // its first key becomes the separator.
        int half = values.length / 2;
        split.leftNode = new SortedValueNode( copyRange( 0, half ), Arrays.copyOfRange( values, 0, half ) );
        Object[] keys = copyRange( half, this.values.length );
        split.rightNode = new SortedValueNode( keys, Arrays.copyOfRange( values, half, this.values.length ) );
        split.splitKey = keys[0];
        return split;
    }

    /**
     * Gets the value for the entry index. The value can be a {@link ValueBucket}
     *
     * @param index The entry index in this node
     * @return the value
     */
    Object getValue( int index )
    {
        return values[index];
    }

}
