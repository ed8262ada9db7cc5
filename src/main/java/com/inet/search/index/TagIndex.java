package com.inet.search.index;

import com.inet.annotations.InternalApi;
import com.inet.cache.MemoryStoreMap;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCondition;
import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizer;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents an index for a tag. It handles the tag values from the search data.
 *
 * @param <ID> the id
 */
@InternalApi
public abstract class TagIndex<ID> {

    /**
     * property name for the version
     */
    protected static final String VERSION = "version";

    /**
     * property name for the datatype
     */
    protected static final String DATATYPE = "datatype";

    /**
     * property name for the datatype of the ids
     */
    protected static final String ID_DATATYPE = "iddatatype";

    /**
     * Shared by every TagIndex and keyed by the tag's map data, so tags whose map data is equal
     * reuse one token index.
     */
    private static final MemoryStoreMap<Map<? extends Object, String>, SortedValueNode> cache = new MemoryStoreMap<>();

    static {
        // Cached token indexes expire after the timeout and are rebuilt from the map data by
        // getTokenIndex on the next use.
        cache.setTimeout(900, true);
    }

    /**
     * the search tag
     */
    private final SearchTag searchTag;

    private volatile CopyOnWriteArrayList<SearchResultListener<ID>> listeners;

    /**
     * create a new instance
     *
     * @param searchTag main value for indexing
     */
    protected TagIndex( SearchTag searchTag ) {
        this.searchTag = searchTag;
    }

    /**
     * check if this index is not loaded
     *
     * @return true if yes
     */
    protected abstract boolean isNew();

    /**
     * The tag name.
     *
     * @return the name
     */
    protected String getTag() {
        return searchTag.getTag();
    }

    /**
     * get the data type for the index.
     *
     * @return the datatype
     */
    @Nonnull
    protected SearchDataType getDataType() {
        return searchTag.getDataType();
    }

    /**
     * get the token index of the map data of the tag. It is cached for all tags with the same map data.
     *
     * @return the root node
     */
    IndexNode getTokenIndex() {
        final Map<? extends Object, String> mapData = searchTag.getMapData();
        SortedValueNode sortedTokenIndex = cache.get(mapData);
        if (sortedTokenIndex == null) {
            // Double-checked lookup: the second get inside the lock keeps two threads from both
            // building the same token index.
            synchronized (cache) {
                sortedTokenIndex = cache.get(mapData);
                if (sortedTokenIndex == null) {
                    SearchTokenizer tokenizer = TextSearchTokenizer.DEFAULT;
                    sortedTokenIndex = new SortedValueNode();
                    for (Iterator<? extends Map.Entry<? extends Object, String>> it = mapData.entrySet().iterator(); it.hasNext();) {
                        Map.Entry<? extends Object, String> entry = it.next();
                        // Map keys must be Comparable because they are stored as values in the
                        // sorted node; a key that is not Comparable throws ClassCastException
                        // here.
                        Comparable key = (Comparable)entry.getKey();
                        for (String s : tokenizer.tokens(entry.getValue(), SearchTokenizer.INDEXING)) {
                            // Empty tokens are skipped, so a map value made only of separators
                            // adds nothing to the token index.
                            if (s.length() > 0) {
                                sortedTokenIndex.insertValue(key, lowercaseToken(s));
                            }
                        }
                    }
                    cache.put(mapData, sortedTokenIndex);
                }
            }
        }
        return sortedTokenIndex;
    }

    /**
     * get the token that will be stored in the index
     *
     * @param token the token
     * @return the version for the index
     */
    @Nonnull
    private String normalizeToken( String token ) {
        // ID and StringMap tokens keep their case because they are matched exactly; all other
        // tokens are lowercased and cut to 100 characters.
        switch (searchTag.getDataType()) {
            case ID:
            case StringMap:
                return token;
            default:
                return lowercaseToken(token);
        }
    }

    /**
     * get a lowercase version of the value for the index stream and limit is to 100 characters.
     *
     * @param token the plain token
     * @return the lowercase version
     */
    @Nonnull
    private String lowercaseToken( String token ) {
        // Example: a 150 character token is stored as its first 100 characters, lowercased, so two
        // long tokens that share those 100 characters become the same token.
        if (token.length() > IndexSearchEngine.MAX_TOKEN_SIZE) {
            token = token.substring(0, IndexSearchEngine.MAX_TOKEN_SIZE);
        }
        return token.toLowerCase();
    }

    /**
     * index the value of the given id.
     *
     * @param id the id
     * @param value the value
     */
    void indexValue( ID id, @Nullable Object value ) {
        try {
            switch (searchTag.getDataType()) {
                case ID:
                case StringMap:
                case String:
                    for (String token : searchTag.getTokenizer().tokens(value, SearchTokenizer.INDEXING)) {
                        // Empty tokens are passed to addToken unchanged; only non-empty tokens are
                        // normalized.
                        if (!StringFunctions.isEmpty(token)) {
                            token = normalizeToken(token);
                        }
                        addToken(id, token);
                    }
                    break;
                default:
                    if (value instanceof Collection) {
                        for (Comparable c : (Collection<Comparable>)value) {
                            addToken(id, c);
                        }
                    } else {
                        addToken(id, (Comparable)value);
                    }
                    break;
            }
            // Listeners are only marked here; they are told of the change when notifyIfChanged
            // runs.
            notifyListeners();
        } catch (Throwable th) {
            // Any failure, including a ClassCastException from a value that is not Comparable, is
            // rethrown with the tag, id and value added to the message.
            throw new IllegalArgumentException(
                "Invalid value for " + getTag() + ", index type: " + searchTag.getDataType() + ", id: " + id
                    + ", value: " + value,
                th);
        }
    }

    /**
     * reindex value if it has changed. If old and new value are the same, nothing will be done.
     *
     * @param id the id
     * @param oldValue the old value to remove
     * @param newValue the new value to index
     */
    void reindexValue( ID id, Object oldValue, Object newValue ) {
        // Equal values, including two nulls, leave the index as it is and notify no listener.
        if (Objects.equals(oldValue, newValue)) {
            return;
        }

        switch (searchTag.getDataType()) {
            case ID:
            case StringMap:
            case String:
                Set<String> oldTokens = searchTag.getTokenizer().tokens(oldValue, SearchTokenizer.INDEXING);
                Set<String> newTokens = searchTag.getTokenizer().tokens(newValue, SearchTokenizer.INDEXING);
                // Only the difference is applied. Tokens in both sets stay, so the id keeps its
                // entries for them and they are not removed and re-added.
                for (String token : oldTokens) {
                    if (!newTokens.contains(token)) {
                        if (!StringFunctions.isEmpty(token)) {
                            token = normalizeToken(token);
                        }
                        removeToken(id, token);
                    }
                }
                for (String token : newTokens) {
                    if (!oldTokens.contains(token)) {
                        if (!StringFunctions.isEmpty(token)) {
                            token = normalizeToken(token);
                        }
                        addToken(id, token);
                    }
                }

                break;
            default:
                // Only two Collections are compared token by token; if just one value is a
                // Collection (the other e.g. null), the old value is unindexed and the new one indexed.
                if (oldValue instanceof Collection && newValue instanceof Collection) {
                    Collection<Comparable> oldTokensCol = (Collection<Comparable>)oldValue;
                    Collection<Comparable> newTokensCol = (Collection<Comparable>)newValue;
                    for (Comparable comparable : oldTokensCol) {
                        if (!newTokensCol.contains(comparable)) {
                            removeToken(id, comparable);
                        }
                    }
                    for (Comparable comparable : newTokensCol) {
                        if (!oldTokensCol.contains(comparable)) {
                            addToken(id, comparable);
                        }
                    }
                } else if (oldValue instanceof Collection || newValue instanceof Collection) {
                    unindexValue(id, oldValue);
                    indexValue(id, newValue);
                } else {
                    removeToken(id, (Comparable)oldValue);
                    addToken(id, (Comparable)newValue);
                }
                break;
        }
        notifyListeners();
    }

    /**
     * add a token to this index
     *
     * @param id the id
     * @param token the token to add
     */
    protected abstract void addToken( ID id, @Nonnull Comparable<?> token );

    /**
     * remove a token to this index
     *
     * @param id the id
     * @param token the token to add
     */
    protected abstract void removeToken( ID id, @Nonnull Comparable<?> token );

    /**
     * Search everything in this tag index.
     *
     * @param token the search value (test)
     * @param condition the search condition
     * @param results the search result that will be results with matching items
     */
    protected void searchToken( @Nonnull Object token, SearchCondition condition, SearchResultHolder<ID, ?> results ) {
        Object searchIndexKey;
        String query;
        try {
            switch (condition.getOperator()) {
                case BETWEEN:
                case NOT_BETWEEN:
                    query = null;
                    // BETWEEN expects a two element array holding the lower and upper bound, each
                    // converted to the index key type.
                    Object[] range = (Object[])token;
                    searchIndexKey = new Object[]{convertValue(range[0]), convertValue(range[1])};
                    break;
                case IN:
                    query = null;
                    // IN runs one KeyEquals search per element and returns early, so nothing falls
                    // through to the final search call.
                    SearchCondition innerConditionKV = new SearchCondition(condition,
                        SearchCondition.SearchTermOperator.KeyEquals);
                    for (Object object : (Collection)token) {
                        search(convertValue(object), innerConditionKV, results, query);
                    }
                    return;
                case KeyEquals:
                    query = String.valueOf(token);
                    searchIndexKey = convertValue(token);
                    break;
                default:
                    query = String.valueOf(token);
                    switch (getDataType()) {
                        case StringMap:
                        case IntegerMap:
                            // For map types the query is matched against the tokenized map values
                            // first. Each matching map key is then looked up with KeyEquals.
                            SetResultHolder<ID> r = new SetResultHolder<>();
                            getTokenIndex().searchKey(token, condition, r, getTag(), query);
                            r.finish();
                            SearchCondition innerCondition = new SearchCondition(condition,
                                SearchCondition.SearchTermOperator.KeyEquals);
                            for (ID id : r.finalResults) {
                                search(id, innerCondition, results, query);
                            }
                            return;
                    }
                    searchIndexKey = convertValue(token);
                    break;
            }
        } catch (NumberFormatException nfe) {
            LogManager.getApplicationLogger().debug(nfe);
            return;
        }
        search(searchIndexKey, condition, results, query);
    }

    /**
     * search after an indexed token.
     *
     * @param token the token to simpleSearch
     * @param condition the search condition
     * @param results the search result that will be results with matching items
     * @param query the query if the token is language dependent
     */
    protected abstract void search( Object token, SearchCondition condition, SearchResultHolder<ID, ?> results,
                                    String query );

    /**
     * convert the given search value to an Object that will be used as the key for search after the indexed tokens
     *
     * @param searchValue key from user
     * @return the indexed value version of this value
     * @throws NumberFormatException if the value is not in the correct format
     * @throws IllegalStateException if the data type is unknown.
     */
    Object convertValue( Object searchValue ) throws NumberFormatException, IllegalStateException {
        if (searchValue == null) {
            return null;
        }
        switch (getDataType()) {
            case ID:
            case StringMap:
            case String:
                return String.valueOf(searchValue);
            case IntegerMap:
            case Integer:
                // Integer and Long values are used as they are; any other value is parsed from its
                // String form, so "42" and 42L both become Integer 42.
                return searchValue.getClass() == Integer.class ? searchValue
                              : Integer.valueOf(String.valueOf(searchValue));
            case Long:
                return searchValue.getClass() == Long.class ? searchValue
                              : Long.valueOf(String.valueOf(searchValue));
            default:
                throw new IllegalStateException("Unknown data type: " + getDataType());
        }
    }

    /**
     * get all ids with this tag.
     *
     * @param result the result object of the search
     * @param condition the condition to simpleSearch
     */
    protected abstract void getAllIds( SearchResultHolder<ID, ?> result, SearchCondition condition );

    /**
     * Unindex the markers for a removed value.
     *
     * @param id the id
     * @param value the value to remove
     */
    void unindexValue( ID id, Object value ) {
        switch (searchTag.getDataType()) {
            case ID:
            case StringMap:
            case String:
                for (String token : searchTag.getTokenizer().tokens(value, SearchTokenizer.INDEXING)) {
                    if (!StringFunctions.isEmpty(token)) {
                        token = normalizeToken(token);
                    }
                    removeToken(id, token);
                }
                break;
            default:
                if (value instanceof Collection) {
                    for (Comparable c : (Collection<Comparable>)value) {
                        removeToken(id, c);
                    }
                } else {
                    removeToken(id, (Comparable)value);
                }
                break;
        }
        notifyListeners();
    }

    /**
     * Called when the indexing is finished.
     */
    protected abstract void finishIndexing();

    /**
     * Get the minimum indexed value.
     *
     * @return an object of the current value type
     */
    protected abstract Object getMinToken();

    /**
     * Get the maximum indexed value
     *
     * @return an object of the current value type
     */
    protected abstract Object getMaxToken();

    /**
     * Create an iterator that works over all values for this tag.
     *
     * @param ascending start with smaller keys of the tag (from min to max)
     * @param keysOnly iterate over all id but not over inverse
     * @param from start from this values. it can be null.
     * @param filter use this filter for result items
     * @return the iterator
     */
    @Nonnull
    protected abstract Iterator<Object> createIterator( boolean ascending, boolean keysOnly, Comparable<?> from,
                                                        Predicate<ID> filter );

    /**
     * add or remove a listener for searches over this tag.
     *
     * @param listener the listener to inform
     * @param add true for add, false for remove
     */
    void setListener( SearchResultListener<ID> listener, boolean add ) {
        // The list is created lazily under the lock. Because it is a CopyOnWriteArrayList,
        // notifyListeners can iterate over it without locking.
        synchronized (this) {
            if (listeners == null) {
                listeners = new CopyOnWriteArrayList<>();
            }
            if (add) {
                listeners.add(listener);
            } else {
                listeners.remove(listener);
            }
        }
    }

    private void notifyListeners() {
        // The field is read once into a local, so a concurrent first setListener cannot make the
        // iteration see a half-built list.
        CopyOnWriteArrayList<SearchResultListener<ID>> listeners = this.listeners;
        if (listeners != null) {
            for (SearchResultListener<ID> l : listeners) {
                l.markChanged();
            }
        }
    }

    /**
     * adds the listener id to all tokens that matches the condition.
     *
     * @param key same token as in {@link #search(Object, SearchCondition, SearchResultHolder, String)}
     * @param condition same condition as in {@link #search(Object, SearchCondition, SearchResultHolder, String)}
     * @param listener the listener that should be informed
     * @param add true for add, false for remove
     */
    protected abstract void handleTokenChangedListener( Object key, SearchCondition condition,
                                                        SearchResultListener<ID> listener, boolean add );

}
