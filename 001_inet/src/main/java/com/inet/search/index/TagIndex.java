package com.inet.search.index;

import com.inet.annotations.InternalApi;
import com.inet.cache.MemoryStoreMap;
import com.inet.lib.util.StringFunctions;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCondition;
import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizer;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;

/**
 * Index for a single {@link SearchTag}.
 */
@InternalApi
public abstract class TagIndex<ID>
{
    private final SearchTag                                                           searchTag;

    /**
     * Token indexes of map data, shared by all {@link TagIndex} that use the same {@link Map}
     */
    private final static MemoryStoreMap<Map<? extends Object, String>, LeafIndex> mapCache = new MemoryStoreMap<>();

    private CopyOnWriteArrayList<SearchResultListener<ID>>                        listeners;

    static
    {
        // Cached token indexes expire after 15 minutes (900 seconds).
        mapCache.setTimeout( 15 * 60, true );
    }

    /**
     * Create a new index for on single defined {@link SearchTag}.
     *
     * @param searchTag {@link SearchTag} for this index
     */
    protected TagIndex( SearchTag searchTag )
    {
        this.searchTag = searchTag;
    }

    /**
     * @return true if this are the first operations(e.g. fill the index), can used for possible optimization.
     */
    protected abstract boolean isNew();

    protected String getTag()
    {
        return searchTag.getTag();
    }

    /**
     * @return the the data type of this tag
     */
    @Nonnull
    SearchDataType getDataType()
    {
        return searchTag.getDataType();
    }

    /**
     * @return get the cached tokens.
     */
    TreeNode getTokenIndex()
    {
        Map<?, String> mapData = searchTag.getMapData();
        LeafIndex cachedIndex = mapCache.get( mapData );
        if( cachedIndex == null )
        {
            // Double-checked: a second lookup under the lock keeps two threads from building the
            // same index.
            synchronized( mapCache )
            {
                cachedIndex = mapCache.get( mapData );
                if( cachedIndex == null )
                {
                    SearchTokenizer searchTokenizer = new TextSearchTokenizer();

                    cachedIndex = new LeafIndex();
                    for( Map.Entry<?, String> entry : mapData.entrySet() )
                    {
                        Comparable<?> key = (Comparable<?>)entry.getKey();
                        // Map values are tokenized and always truncated and lowered here, whatever
                        // the tag's data type.
                        for( String token : searchTokenizer.tokens( entry.getValue(), SearchTokenizer.INDEXING ) )
                        {
                            if( token.length() > 0 )
                            {
                                cachedIndex.insert( key, truncateAndLower( token ) );
                            }
                        }
                    }
                    mapCache.put( mapData, cachedIndex );
                }
            }
        }
        return cachedIndex;
    }

    @Nonnull
    private String normalizeToken( String token )
    {
        switch( searchTag.getDataType() )
        {
            // Map and ID tokens keep their exact case and length so they still equal the stored
            // keys.
            case StringMap:
            case ID:
                return token;

            case String:
                return truncateAndLower( token );
        }
        // Unlisted types fall back to the same handling as String.
        return truncateAndLower( token );
    }

    /**
     * Truncate word to length 100 and lower all characters.
     *
     * @param text the text
     * @return truncated and lowered text
     */
    @Nonnull
    private String truncateAndLower( String text )
    {
        // Tokens longer than 100 characters are cut to their first 100 before lowering.
        if( text.length() > IndexSearchEngine.MAX_TOKEN_SIZE )
        {
            text = text.substring( 0, IndexSearchEngine.MAX_TOKEN_SIZE );
        }
        return text.toLowerCase();
    }

    /**
     * Index a value.
     *
     * @param id identifier of the index value
     * @param value the value to index
     */
    void indexValue( ID id, Object value )
    {
        try
        {
            switch( searchTag.getDataType() )
            {
                case String:
                case ID:
                case StringMap:
                    for( String word : searchTag.getTokenizer().tokens( value, SearchTokenizer.INDEXING ) )
                    {
                        // Empty tokens are still added, just not normalized.
                        if( !StringFunctions.isEmpty( word ) )
                        {
                            word = normalizeToken( word );
                        }
                        addToken( id, word );
                    }
                    break;
                default:
                    @SuppressWarnings("unchecked")
                    Comparable<Object> cast = (Comparable<Object>)value;
                    addToken( id, cast );
                    break;
            }
            // Listeners are notified once per indexed value, not once per token.
            notifyListeners();
        }
        catch( Throwable ex )
        {
            // Any failure, such as a value that is not Comparable, is wrapped with the tag, type,
            // id and value for diagnosis.
            throw new IllegalArgumentException(
                    "Invalid value for " + getTag() + ", index type: " + searchTag.getDataType() + ", id: " + id + ", value: " + value, ex );
        }
    }

    /**
     * Update a value that was already indexed.
     *
     * @param id identifier of the index value
     * @param previousValue the previously indexed value
     * @param value the new value
     */
    void updateValue( ID id, Object previousValue, Object value )
    {
        // Equal values skip all work, and in that case listeners are not notified.
        if( Objects.equals( previousValue, value ) )
        {
            return;
        }
        switch( searchTag.getDataType() )
        {
            case String:
            case ID:
            case StringMap:
                Set<String> removed = searchTag.getTokenizer().tokens( previousValue, SearchTokenizer.INDEXING );
                Set<String> added = searchTag.getTokenizer().tokens( value, SearchTokenizer.INDEXING );
                // Only tokens that differ between the old and new value are touched, so tokens
                // shared by both stay put.
                for( String item : removed )
                {
                    if( !added.contains( item ) )
                    {
                        if( !StringFunctions.isEmpty( item ) )
                        {
                            item = normalizeToken( item );
                        }
                        removeToken( id, item );
                    }
                }
                for( String item : added )
                {
                    if( !removed.contains( item ) )
                    {
                        if( !StringFunctions.isEmpty( item ) )
                        {
                            item = normalizeToken( item );
                        }
                        addToken( id, item );
                    }
                }
                break;
            default:
                @SuppressWarnings("unchecked")
                Comparable<Object> castOld = (Comparable<Object>)previousValue;
                // Non-tokenized types replace the old key with the new one.
                removeToken( id, castOld );
                @SuppressWarnings("unchecked")
                Comparable<Object> cast = (Comparable<Object>)value;
                addToken( id, cast );
                break;
        }
        notifyListeners();
    }

    /**
     * Add a new token/ID to the index if not already available.
     *
     * @param id identifier
     * @param token token for the found ID
     */
    protected abstract void addToken( ID id, @Nonnull Comparable<?> token );

    /**
     * Remove a token/ID from this index.
     *
     * @param id identifier
     * @param token token to remove
     */
    protected abstract void removeToken( ID id, @Nonnull Comparable<?> token );

    /**
     * Search a defined token and returns all ID's for this tokens.
     *
     * @param token token to search
     * @param operator defines how the token should be found
     * @param result that will contain all found elements
     */
    protected abstract void searchToken( @Nonnull Object token, SearchCondition.SearchTermOperator operator, SearchResultHolder<ID, ?> result );

    /**
     * Returns all indexed IDs of this index.
     *
     * @param result that will contain all found IDs
     */
    protected abstract void getAllIds( SearchResultHolder<ID, ?> result );

    /**
     * Remove the value for a defined ID.
     *
     * @param id identifier
     * @param value value to remove
     */
    void unindexValue( ID id, Object value )
    {
        switch( searchTag.getDataType() )
        {
            case String:
            case ID:
            case StringMap:
                for( String word : searchTag.getTokenizer().tokens( value, SearchTokenizer.INDEXING ) )
                {
                    if( !StringFunctions.isEmpty( word ) )
                    {
                        word = normalizeToken( word );
                    }
                    removeToken( id, word );
                }
                break;
            default:
                @SuppressWarnings("unchecked")
                Comparable<Object> cast = (Comparable<Object>)value;
                removeToken( id, cast );
                break;
        }
        // Listeners are notified after every removed token is gone.
        notifyListeners();
    }

    protected abstract void finishIndexing();

    protected abstract Object getMinToken();

    protected abstract Object getMaxToken();

    @Nonnull
    protected abstract Iterator<Object> createIterator( boolean forward, boolean keysOnly, Comparable<?> key );

    void updateListener( SearchResultListener<ID> listener, boolean addListener )
    {
        // Creating and changing the list is synchronized; notifying reads the copy-on-write list
        // without the lock.
        synchronized( this )
        {
            if( listeners == null )
            {
                listeners = new CopyOnWriteArrayList<>();
            }
            if( addListener )
            {
                listeners.add( listener );
            }
            else
            {
                listeners.remove( listener );
            }
        }
    }

    private void notifyListeners()
    {
        if( listeners != null )
        {
            for( SearchResultListener<ID> listener : listeners )
            {
                listener.indexChanged();
            }
        }
    }

    /**
     * Register a listener for changes of a defined token.
     *
     * @param token parameter for the listener
     * @param operator for the listener
     * @param listener listener to register or deregister
     * @param addListener true, add listener, false remove listener from the token listener
     */
    protected abstract void handleTokenChangedListener( Object token, SearchCondition.SearchTermOperator operator, SearchResultListener<ID> listener, boolean addListener );
}
