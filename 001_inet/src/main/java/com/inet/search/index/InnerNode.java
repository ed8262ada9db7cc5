package com.inet.search.index;

import com.inet.lib.json.Bon;
import com.inet.search.command.SearchCondition;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * Implementation of an inner tree node.
 */
class InnerNode extends TreeNode
{
    /**
     * Refs to child nodes.
     */
    private Integer[]                     childIds;

    /**
     * Reference to the code that manages this node.
     */

    private final WeakReference<PersistentTagIndex<?>> nodeStore;

    /**
     * Create a new inner tree node.
     *
     * @param leftId id of the left child index
     * @param key first token of the inner node
     * @param rightId id of the right child index
     */
    InnerNode( PersistentTagIndex<?> nodeStore, @Nonnull Integer leftId, @Nonnull Object key, @Nonnull Integer rightId )
    {
        // A new root with one key and two children.
        this( nodeStore, new Object[]{ key }, new Integer[]{ leftId, rightId } );
    }

    /**
     * Create a new inner tree node.
     *
     * @param nodeStore manager of this node
     * @param keys contains all tokens of the inner node.
     * @param childIds contains all ids of the childs, this have to contains keys.length+1 ids.
     */
    InnerNode( PersistentTagIndex<?> nodeStore, @Nonnull Object[] keys, @Nonnull Integer[] childIds )
    {
        super( keys );
        this.childIds = childIds;
        this.nodeStore = new WeakReference<>( nodeStore );
    }

    /**
     * Read a persistent inner node.
     *
     * @param in stream to read from
     * @param m bon serializer/deserializer
     * @param tokenClass datatype for tokens
     * @throws IOException if read failed
     */
    InnerNode( PersistentTagIndex<?> nodeStore, Bon m, InputStream in, Class<?> tokenClass ) throws IOException
    {
        super( m, in, tokenClass );
        // The child ids follow the keys in the stream, the same order that write uses.
        this.childIds = m.fromBinary( in, Integer[].class );
        this.nodeStore = new WeakReference<>( nodeStore );
    }

    @Override
    boolean isInnerNode()
    {
        // Returns true for this inner node, so TreeNode treats every InnerNode as having child
        // nodes.
        return true;
    }

    @Override
    void write( Bon m, OutputStream out ) throws IOException
    {
        super.write( m, out );
        m.toBinary( childIds, out );
    }

    @Nonnull
    private PersistentTagIndex<?> getStore()
    {
        // Held weakly; the store must still be reachable while this node is in use.
        return nodeStore.get();
    }

    /**
     * Get a child node of this node.
     *
     * @param index position of the child node
     * @return node at index. If node is not available it will be loaded from the store.
     */
    @Nonnull
    TreeNode getChild( int index )
    {
        Integer refId = childIds[index];
        return getStore().getIndex( refId );
    }

    @Override
    boolean insert( Object id, @Nonnull Comparable<?> key )
    {
        int index = indexOf( key );
        if( index < 0 )
        {
            // A missing key goes to the child at its insertion point; an equal key goes to the
            // child right of it, where search and remove look for it.
            index = -index - 1;
        }
        else
        {
            index++;
        }
        TreeNode child = getChild( index );
        boolean modified = child.insert( id, key );
        if( modified )
        {
            // An overflowing child is split. The new separator key and the right child id are
            // inserted, and the old child id is replaced by the left half.
            if( child.size() > MAX_ENTRIES )
            {
                IndexBatch batch = child.split();
                getStore().flushBatch( batch );
                insertKey( index, batch.splitKey );
                childIds = insertAt( childIds, index + 1, batch.secondId );
                getStore().removeIndex( childIds[index] );
                childIds[index] = batch.firstId;
                // Returns true only after a split, because only then do this node's keys and
                // children change.
                return true;
            }

            getStore().storeIndex( childIds[index], child );
        }
        // A child that changed without splitting is stored under its existing id; this node itself
        // is unchanged.
        return false;
    }

    @Override
    boolean remove( Object id, @Nonnull Comparable<?> key )
    {
        int index = indexOf( key );
        if( index >= 0 )
        {
            // An equal key goes to the right child here, as on insert.
            index++;
        }
        else
        {
            index = -index - 1;
        }
        TreeNode child = getChild( index );
        if( child.remove( id, key ) )
        {
            getStore().storeIndex( childIds[index], child );
        }
        // Returns false even when a child was removed from: underflow is never merged, so this
        // node never changes.
        return false;
    }

    @Override
    boolean searchRange( int start, int end, Object value, SearchCondition.SearchTermOperator operator, SearchResultHolder<?, ?> result, String tag, String query )
    {
        for( int i = start; i < end; i++ )
        {
            TreeNode child = getChild( i );
            if( !child.search( value, operator, result, tag, query ) )
            {
                return false;
            }
        }
        return true;
    }

    @Override
    boolean collectAll( SearchResultHolder result, String tag )
    {
        for( int i = 0; i < childIds.length; i++ )
        {
            if( !getChild( i ).collectAll( result, tag ) )
            {
                return false;
            }
        }
        return true;
    }

    @Override
    int size()
    {
        // Size counts children, which is always one more than the number of keys.
        return childIds.length;
    }

    @Override
    IndexBatch split()
    {
        IndexBatch batch = new IndexBatch();
        // For example, 6 children give keyPos 3: keys 0 and 1 with children 0 to 2 go left, key 2
        // moves up, and keys 3 and 4 with children 3 to 5 go right.
        int keyPos = childIds.length / 2;
        batch.firstIndex = new InnerNode( getStore(), copyKeys( 0, keyPos - 1 ), Arrays.copyOfRange( childIds, 0, keyPos ) );
        Object[] newKeys = copyKeys( keyPos, childIds.length - 1 );
        batch.secondIndex = new InnerNode( getStore(), newKeys, Arrays.copyOfRange( childIds, keyPos, childIds.length ) );
        batch.splitKey = keyAt( keyPos - 1 );
        return batch;
    }
}
