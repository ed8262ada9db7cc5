package com.inet.search.index;

import com.inet.annotations.InternalApi;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.persistence.Persistence;
import com.inet.persistence.SearchIndexPersistence;
import com.inet.search.SearchDataCache;
import com.inet.search.SearchResult;
import com.inet.search.SearchTag;
import com.inet.search.SuggestedValue;
import com.inet.search.SuggestedValuesFilter;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.PrefilteredSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.command.TokenMatcher;
import com.inet.shared.utils.WeakValueMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Default Search engine.
 * <p>
 * This search engine indexes the entries of the used {@link SearchDataCache}. The index is stored with a
 * {@link SearchIndexPersistence}.
 *
 * @param <ID> The type of the id of this search engine.
 * @see SearchDataCache
 * @see SearchIndexPersistence
 */
@InternalApi
public class IndexSearchEngine<ID> implements SearchTagProvider
{
    /**
     * maximal number of characters in an token.
     */
    static final int MAX_TOKEN_SIZE = 100;

    /**
     * One lock guards the tag indexes: searches take the read lock, indexing and the swap after a
     * reindex take the write lock. The lock object itself is also the monitor that reIndexAsync
     * and reIndex use to hand out reindexThread.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    private final Lock readLock = lock.readLock();

    private final Lock writeLock = lock.writeLock();

    private Map<SearchTag, TagIndex<ID>> indexes = new LinkedHashMap<>();

    private Map<String, SearchTag> tagsByName = new LinkedHashMap<>();

    private Set<SearchTag> tagSet;

    private List<TokenMatcher> tokenMatchers;

    /**
     * Shares the same indexes map and write lock, so a reindex that swaps the map contents in
     * place is seen by the change listener without re-registering it.
     */
    private final TagIndexUpdater<ID> listenerRegistry = new TagIndexUpdater<>( indexes, writeLock );

    private SearchDataCache<ID> dataCache;

    private SearchIndexPersistence<ID> persistence;

    private final String reindexKey;

    private final Class<ID> idType;

    private final boolean reindexMode;

    /**
     * Stays -1 while no indexing runs; setData counts up from 0 during a full pass and resets it
     * to -1 afterwards.
     */
    private int indexedCount = -1;

    /**
     * Set only while reIndex builds a replacement engine, so getRunningIndexCount can report that
     * engine's progress.
     */
    private IndexSearchEngine<ID> reindexingEngine;

    /**
     * Recent results and their command IDs
     */
    private final WeakValueMap<SearchID, SearchResultHolder<ID, ?>> recentResults =
        new WeakValueMap<>( new ConcurrentHashMap<SearchID, SearchResultHolder<ID, ?>>() );

    private Thread reindexThread;

    /**
     * Create a new empty search cache without persistence support.
     */
    public IndexSearchEngine()
    {
        // Passing a null cache name yields a file persistence without a name, so nothing is stored
        // under a cache key.
        this( null, null, false, (Class<ID>)Object.class );
    }

    /**
     * Create a new {@link IndexSearchEngine} with a derived {@link SearchIndexPersistence}.
     *
     * @param cacheName the name of the cache. The key have to valid a file name. Can be null to disable persisting and
     *            create a non persisting engine. But in this case it is recommended to set a {@link SearchDataCache}
     *            immediate to avoid be the unfixed {@link #getTags()} method.
     * @param reindexKey the reindex key used to verify if a reindex of the cache was performed.
     * @param recoveryEnabled true to use the recovery enabled persistence instance
     * @param idType the type of all ids this search engine and {@link SearchDataCache} own.
     */
    public IndexSearchEngine( @Nullable String cacheName, @Nullable String reindexKey, boolean recoveryEnabled,
                              @Nonnull Class<ID> idType )
    {
        this( createPersistence( cacheName, recoveryEnabled ), reindexKey, idType, false );
    }

    /**
     * The internal constructor, also used for {@link #reIndex()} calls.
     *
     * @param persistence the persistence for this engine to use
     * @param reindexKey the key id to check if the cache was reindexed
     * @param idType the id type for this engine
     * @param isReindex true if this engine is created for reindexing
     */
    private IndexSearchEngine( @Nonnull SearchIndexPersistence<ID> persistence, @Nullable String reindexKey,
                               @Nonnull Class<ID> idType, boolean isReindex )
    {
        this.persistence = persistence;
        // The persistence gets a back reference before the other fields are assigned, so it must
        // not read reindexKey or idType during setEngine.
        this.persistence.setEngine( this );
        this.reindexKey = reindexKey;
        this.idType = idType;
        this.reindexMode = isReindex;
    }

    @Nonnull
    private static <ID> SearchIndexPersistence<ID> createPersistence( @Nullable String cacheName,
                                                                      boolean recoveryEnabled )
    {
        if( cacheName == null )
        {
            return new FileSearchIndexPersistence<>( null );
        }
        Persistence p =
            recoveryEnabled ? Persistence.getRecoveryEnabledInstance() : Persistence.getInstance();
        return p.getSearchIndexPersistence( cacheName );
    }

    /**
     * Compares the stored key and tag set with the current ones. A changed key or an added tag
     * marks the persistence for reindex; any difference rewrites the attributes. A null attribute
     * map means the persistence keeps none, and nothing is done.
     */
    private void syncIndexAttributes()
    {
        Map<String, String> indexAttributes;
        try
        {
            indexAttributes = persistence.loadIndexAttributes();
            if( indexAttributes == null )
            {
                return;
            }
            boolean forceStore = false;
            boolean forceReindex = false;
            // Empty attributes: a fresh store or one written before the key existed. A reindex is
            // needed only if some index already holds data, because only then could it be built
            // under a different key.
            if( indexAttributes.size() == 0 )
            {
                if( reindexKey != null )
                {
                    // reindexKey was added
                    forceStore = true;
                    forceReindex = false;
                    for( TagIndex<ID> index : indexes.values() )
                    {
                        if( !index.isNew() )
                        {
                            forceReindex = true;
                            break;
                        }
                    }
                }
                else
                {
                    forceStore = true;
                }
            }
            else
            {
                String keyId = indexAttributes.get( "key" );
                // Both a changed key and a key that turned null or non-null count as a change,
                // because Objects.equals treats two nulls as equal.
                if( !Objects.equals( reindexKey, keyId ) )
                {
                    forceReindex = true;
                    forceStore = true;
                }
            }

            Set<String> indexTags = indexes.values().stream().map( TagIndex<ID>::getTag ).collect(
                Collectors.toSet() );

            String tagsValue = indexAttributes.get( "tags" );
            if( tagsValue == null )
            {
                // tags attribute is missing
                forceStore = true;
            }
            else
            {
                try
                {
                    Set<SearchTag> tags = new Json().fromJson( tagsValue, HashSet.class );
                    if( !Objects.equals( indexTags, tags ) )
                    {
                        // Stored tags that are a superset of the current tags mean tags were only
                        // dropped; the remaining indexes stay valid and only the attributes are
                        // rewritten.
                        if( tags.containsAll( indexTags ) )
                        {
                            // tags was removed
                            forceStore = true;
                        }
                        else
                        {
                            // tags was added
                            forceStore = true;
                            forceReindex = true;
                        }
                    }
                }
                catch( Throwable ex )
                {
                    forceStore = true;
                }
            }

            // A reindexing engine must not mark itself for another reindex, or every reindex would
            // schedule the next one.
            if( !reindexMode && forceReindex )
            {
                persistence.markForReindex();
            }
            if( forceStore )
            {
                indexAttributes.put( "key", reindexKey );
                indexAttributes.put( "tags", new Json().toJson( indexTags ) );
                persistence.saveIndexAttributes( indexAttributes );
            }
        }
        catch( IOException ex )
        {
            LogManager.getApplicationLogger().error( ex );
        }
    }

    /**
     * Adds a tag for indexing. Tags can only be added before the data is set by {@link #setData(SearchDataCache)}.
     *
     * @param searchTag The tag
     * @throws IOException if the persistence access throws an exception
     * @throws IllegalStateException if a {@link SearchDataCache} was already set
     */
    public void addTag( SearchTag searchTag ) throws IOException, IllegalStateException
    {
        // Tags are fixed once data is set; tagSet is built from the index keys in setData and
        // never refreshed.
        if( dataCache != null )
        {
            throw new IllegalStateException( "SearchDataCache already set." );
        }
        indexes.put( searchTag, persistence.createTag( searchTag ) );
        tagsByName.put( searchTag.getTag(), searchTag );
    }

    /**
     * Add a token matcher for part search.
     *
     * @param matcher the {@link TokenMatcher} to add
     * @see IndexSearchEngine#getTokenMatcher()
     */
    public void addTokenMatcher( @Nonnull TokenMatcher matcher )
    {
        if( tokenMatchers == null )
        {
            tokenMatchers = new ArrayList<>();
        }
        tokenMatchers.add( matcher );
    }

    /**
     * Get the current registered tokenMatcher
     *
     * @return all registered {@link TokenMatcher} or null
     * @see IndexSearchEngine#addTokenMatcher(TokenMatcher)
     */
    @Nullable
    public List<TokenMatcher> getTokenMatcher()
    {
        return tokenMatchers == null ? null : Collections.unmodifiableList( tokenMatchers );
    }

    /**
     * Get tag instance of a tag
     *
     * @param tag for the tag
     * @return instance
     */
    @Override
    @Nullable
    public SearchTag getTag( String tag )
    {
        return tagsByName.get( tag );
    }

    /**
     * Gets all tags of this search cache
     *
     * @return the tags
     * @throws IllegalStateException if no {@link SearchDataCache} was set
     */
    @Override
    @Nonnull
    public Set<SearchTag> getTags()
    {
        if( tagSet == null )
        {
            throw new IllegalStateException( "SearchDataCache was not set." );
        }
        return tagSet;
    }

    /**
     * Calculate search suggestions for a phrase.
     *
     * @param phrase the user input
     * @param maxValues the maximum number of values
     * @param tags limit the search to those tags. null for all tags
     * @return the list of suggestions
     */
    @Nonnull
    public List<SuggestedValue> getSuggestedValues( String phrase, int maxValues, @Nullable Set<SearchTag> tags )
    {
        // Each call builds a filter over the live tokenMatchers list, so matchers added later are
        // seen by filters created earlier.
        return getSuggestedValues( phrase, new SuggestedValuesFilter<ID>()
        {
            @Override
            public int getMaxValues()
            {
                return maxValues;
            }

            @Override
            public Collection<SearchTag> getSearchTags()
            {
                return tags;
            }

            @Override
            public Collection<TokenMatcher> getTokenMatchers()
            {
                return tokenMatchers;
            }
        } );
    }

    /**
     * Gets suggested values for a substring that is contained in a field that matches a filter
     *
     * @param phrase the substring that suggestions should start with
     * @param filter a filter specifying which values should be suggested
     * @return a collection of values where the subset contains the substring
     */
    @Nonnull
    public List<SuggestedValue> getSuggestedValues( String phrase, SuggestedValuesFilter<ID> filter )
    {
        if( filter == null )
        {
            filter = new SuggestedValuesFilter<>();
        }

        TagSuggester<ID> tagSuggester = new TagSuggester<>( this );
        return tagSuggester.suggest( phrase, filter );
    }

    private String getEngineName()
    {
        String name = persistence.getName();
        if( name != null )
        {
            return name;
        }
        return dataCache != null ? dataCache.getClass().getName() : "";
    }

    /**
     * get the id type for this search engine.
     *
     * @return the id type
     */
    @Nonnull
    public Class<ID> getIdType()
    {
        return idType;
    }

    /**
     * Add data to index. Can be called only once.
     *
     * @param cache the data to index
     * @throws IOException if the persistence access throws an exception
     * @throws IllegalStateException if a {@link SearchDataCache} was already set
     */
    public void setData( SearchDataCache<ID> cache ) throws IOException, IllegalStateException
    {
        // Attributes are synced before the new indexes are picked, so a reindex can be marked from
        // the stored state first.
        syncIndexAttributes();
        //all new indexes that are not touched
        List<TagIndex<ID>> list = new ArrayList<>( indexes.values() );
        Iterator<TagIndex<ID>> itl = list.iterator();
        while( itl.hasNext() )
        {
            TagIndex<ID> tagIndex = itl.next();
            // Only indexes that the persistence reports as new need a full pass over the cache;
            // the others were loaded from storage.
            if( !tagIndex.isNew() )
            {
                itl.remove();
            }
        }
        final TagIndex<ID>[] newIndexes = list.toArray( new TagIndex[list.size()] );
        boolean doReindex = true;
        writeLock.lock();
        try
        {
            if( dataCache != null )
            {
                throw new IllegalStateException( "SearchDataCache already set." );
            }
            dataCache = cache;
            tagSet = Collections.unmodifiableSet( new LinkedHashSet<>( indexes.keySet() ) );
            // When a reindex is pending it rebuilds all tags in a background engine, so the full
            // pass here is skipped.
            if( persistence.needReindex() )
            {
                reIndexAsync();
                doReindex = false;
            }
            if( newIndexes.length == 0 )
            {
                doReindex = false;
            }
            if( doReindex )
            {
                LogManager.getApplicationLogger().info( "Start Indexing: " + getEngineName() );
                // Changes fired during the pass are queued, not applied, so indexing and updates
                // never run on the same index at once.
                QueuedSearchDataCacheChangeListener<ID> tempListener = new QueuedSearchDataCacheChangeListener<>();
                cache.addChangeListener( tempListener );
                indexedCount = 0;
                Iterator<ID> it = cache.iterator();
                // initiate indexing
                while( it.hasNext() )
                {
                    final ID id = it.next();
                    indexedCount++;
                    Map<String, Object> cacheEntry = cache.getCacheEntry( id );
                    if( cacheEntry != null )
                    {
                        int length = newIndexes.length;
                        int idxIndex = 0;
                        while( idxIndex < length )
                        {
                            final TagIndex<ID> tagIndex = newIndexes[idxIndex];
                            tagIndex.indexValue( id, cacheEntry.get( tagIndex.getTag() ) );
                            idxIndex++;
                        }
                    }
                }
                int length = newIndexes.length;
                int idxIndex = 0;
                while( idxIndex < length )
                {
                    final TagIndex tagIndex = newIndexes[idxIndex];
                    // Each new index is finished only after every entry has been added.
                    tagIndex.finishIndexing();
                    idxIndex++;
                }
                indexedCount = -1;
                LogManager.getApplicationLogger().info( "Indexing of " + getEngineName() + " finish" );
                // set listener; values can not change during indexing
                cache.addChangeListener( listenerRegistry );
                cache.removeChangeListener( tempListener );
                // pass the changes queued during indexing on
                tempListener.forwardTo( listenerRegistry );
            }
            else
            {
                cache.addChangeListener( listenerRegistry );
            }

        }
        finally
        {
            writeLock.unlock();
        }
        // Pending writes are saved after the write lock is released, so searches are not blocked
        // by storage I/O.
        if( doReindex )
        {
            persistence.saveOutstanding();
        }
    }

    /**
     * Start a asynchron reindexing of this engine if this process is not already started.
     *
     * @return if the reindexing is started
     */
    public boolean reIndexAsync()
    {
        // Check and start happen under one monitor, so two callers cannot start two reindex
        // threads.
        synchronized( lock )
        {
            if( !isReindexRunning() )
            {
                reindexThread = new Thread( "Reindex " + getEngineName() )
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            reIndex();
                        }
                        catch( Throwable ex )
                        {
                            LogManager.getApplicationLogger().error( ex );
                        }
                        // Cleared again here, because reIndex clears it in its own finally block
                        // and this covers the case where reIndex was never entered.
                        reindexThread = null;
                    }
                };
                reindexThread.setDaemon( true );
                reindexThread.start();
                return true;
            }
        }
        return false;
    }

    /**
     * Get the number of entries indexed so far by a running indexing, also of a running reindex.
     *
     * @return the current indexed count or -1 if no indexing process is running
     */
    public int getRunningIndexCount()
    {
        IndexSearchEngine<ID> engine = reindexingEngine;
        return engine != null ? engine.indexedCount : indexedCount;
    }

    /**
     * Checks if a reIndex is already running
     *
     * @return true if a reIndex is already running
     */
    public boolean isReindexRunning()
    {
        return reindexThread != null;
    }

    /**
     * Processes reindexing using a new search engine instance.
     * When the new search engine is ready it replaces the current instances.
     *
     * @throws IOException when reading/writing the data file fails
     */
    public void reIndex() throws IOException
    {
        // Decides who runs the reindex: no thread yet means this caller takes the job, the owning
        // thread goes on, and any other caller waits for the running reindex and returns without a
        // second one.
        Thread join;
        synchronized( lock )
        {
            if( reindexThread == null )
            {
                reindexThread = Thread.currentThread();
                join = null;
            }
            else if( reindexThread == Thread.currentThread() )
            {
                join = null;
            }
            else
            {
                join = reindexThread;
            }
        }
        if( join != null )
        {
            try
            {
                LogManager.getApplicationLogger().debug( "Waiting on Reindex: " + getEngineName() );
                join.join();
            }
            catch( InterruptedException ex )
            {
                LogManager.getApplicationLogger().debug( ex );
            }
            return;
        }
        LogManager.getApplicationLogger().debug( "Reindex: " + getEngineName() );
        SearchIndexPersistence<ID> newPersistence = null;
        try
        {
            newPersistence = persistence.copy();
            // The replacement engine works on a copied persistence in reindex mode, so it does not
            // mark itself for another reindex.
            IndexSearchEngine<ID> tempEngine = new IndexSearchEngine<>( newPersistence, reindexKey, idType, true );
            reindexingEngine = tempEngine;
            final Set<SearchTag> tags = indexes.keySet();
            for( SearchTag tag : tags )
            {
                tempEngine.addTag( tag );
            }
            // Fills the new indexes while this engine keeps answering searches from the old ones.
            tempEngine.setData( dataCache );

            newPersistence.saveOutstanding();
            // Locks the new engine, then this one; the new engine's listener is removed so only
            // this engine's listener keeps updating the swapped-in indexes.
            tempEngine.writeLock.lock();
            try
            {
                writeLock.lock();
                try
                {
                    // minimize race condition sizes
                    tempEngine.dataCache.removeChangeListener( tempEngine.listenerRegistry );
                    // The persistence swap and the index map swap happen under both write locks,
                    // so no search sees a half-switched state.
                    persistence.replaceWith( newPersistence, tempEngine.indexes );
                    indexes.clear();
                    indexes.putAll( tempEngine.indexes );
                    // the result listeners of this engine are registered on the new indexes
                    for( SearchResultListener<ID> listener : listenerRegistry.getListeners() )
                    {
                        updateListener( listener, true, listener.getCommand().getSearchExpression() );
                    }
                }
                finally
                {
                    writeLock.unlock();
                }
            }
            finally
            {
                tempEngine.writeLock.unlock();
                reindexingEngine = null;
            }
        }
        catch( Throwable ex )
        {
            // On failure the copied persistence is deleted and the old indexes stay in use.
            if( newPersistence != null )
            {
                newPersistence.delete();
            }
            throw ex;
        }
        finally
        {
            reindexThread = null;
        }
        LogManager.getApplicationLogger().debug( "Reindex finish: " + getEngineName() );
    }

    /**
     * Performs a faster search by simply searching for ids
     *
     * @param cmd to search results for
     * @return set of resulting entries
     */
    @Nonnull
    public Set<ID> simpleSearch( SearchCommand cmd )
    {
        AndSearchExpression searchExpression = cmd.getSearchExpression();
        SetResultHolder<ID> result = new SetResultHolder<>();
        // A command whose ID has a newer timestamp already running gets an empty result without a
        // search.
        if( !registerCommand( cmd, result ) )
        {
            // a newer search with the same id was already started
            return new HashSet<>();
        }
        readLock.lock();
        try
        {
            evaluateExpression( result, searchExpression );
            result.finish();
        }
        finally
        {
            readLock.unlock();
        }

        return result.finalResults;
    }

    /**
     * Calculate search results for a search command.
     *
     * @param cmd to search results for
     * @return search results
     */
    @Nonnull
    public SearchResult<ID> search( SearchCommand cmd )
    {
        AndSearchExpression searchExpression = cmd.getSearchExpression();
        Map<String, Integer> priorities = cmd.getPriorities();

        List<Predicate<ID>> filters = cmd.getFilters();

        IndexResultHolder<ID> result = new IndexResultHolder<>( this );
        if( !registerCommand( cmd, result ) )
        {
            // a newer search with the same id was already started
            return new SearchResult<>( new ArrayList<>(), true );
        }

        List<IndexResultEntry<ID>> list = new ArrayList<>();
        readLock.lock();
        try
        {
            evaluateExpression( result, searchExpression );
            result.finish();
            // Visible boosts are applied first, then the result is frozen, so later boosts change
            // the ranking but not the visible part.
            if( !result.hasNoResults() )
            {
                // boosting is only applied if there are results
                applyBoostingExpressions( result, cmd.getVisibleBoostingExpressions() );
                result.freeze();
                applyBoostingExpressions( result, cmd.getBoostingExpressions() );
            }
        }
        finally
        {
            readLock.unlock();
        }

        final Collection<IndexResultEntry<ID>> results = result.getResults();
        entries:
        for( IndexResultEntry<ID> entry : results )
        {
            if( filters != null )
            {
                for( Predicate<ID> filter : filters )
                {
                    if( !filter.test( entry.getId() ) )
                    {
                        continue entries;
                    }
                }
            }
            list.add( entry );
            entry.setPriority( maxPriority( entry.getMatchedFields(), priorities ) );
            // A limit of 0 means the limit is reached or a newer search with the same ID cancelled
            // this one.
            int resultLimit = result.getResultLimit();
            if( resultLimit == 0 )
            {
                // limit reached
                break;
            }
        }

        Collections.sort( list );
        return new SearchResult<>( list, result.isLimitReached() );
    }

    /**
     * Also applies the command's result limit. Only the newest search per SearchID stays
     * registered; an older one still running is cancelled by setting its limit to 0. Entries are
     * held weakly, so finished results can be collected.
     */
    private boolean registerCommand( SearchCommand cmd, SearchResultHolder<ID, ?> result )
    {
        result.setResultLimit( cmd.getResultLimit() );
        SearchID id = cmd.getID();
        if( id == null )
        {
            return true;
        }
        final Map.Entry<SearchID, SearchResultHolder<ID, ?>> cmdEntry = recentResults.getEntry( id );
        if( cmdEntry != null )
        {
            long prevTimestamp = cmdEntry.getKey().getTimestamp();
            // A lower timestamp than the registered one means this command is outdated.
            if( prevTimestamp > id.getTimestamp() )
            {
                return false;
            }
            // cancel the previous search
            cmdEntry.getValue().setResultLimit( 0 );
        }
        recentResults.put( id, result );
        return true;
    }

    private void applyBoostingExpressions( IndexResultHolder<ID> holder, @Nullable List<SearchExpression> expressions )
    {
        if( expressions != null )
        {
            for( SearchExpression exp : expressions )
            {
                // Each boost expression is evaluated into its own pending container, then applied
                // to the existing results.
                holder.ensurePending();
                evaluateExpression( holder, exp );
                holder.commitPending();
                holder.incrementAllMatchCounts();
            }
        }
    }

    private void evaluateExpression( SearchResultHolder<ID, ?> target, SearchExpression expression )
    {
        target.adjustDepth( true );
        switch( expression.getType() )
        {
            case And:
                evaluateAnd( target, (AndSearchExpression)expression );
                break;
            case Condition:
                evaluateCondition( target, (SearchCondition)expression );
                break;
            case Or:
                evaluateOr( target, (OrSearchExpression)expression );
                break;
            case Pre:
                evaluatePrefiltered( target, (PrefilteredSearchExpression)expression );
                break;
            default:
                break;
        }
        target.adjustDepth( false );
    }

    private void evaluateAnd( SearchResultHolder<ID, ?> target, AndSearchExpression expression )
    {
        int size = expression.size();
        for( int i = 0; i < size; i++ )
        {
            //with the first child the target container is evaluate ... and with the other children only this container
            // is updated
            SearchExpression child = expression.get( i );
            // Only the last child is flagged, and the flag is cleared after the loop.
            target.setInClause( i == size - 1 );
            target.ensurePending();
            evaluateExpression( target, child );
            target.commitPending();
        }
        target.setInClause( false );
    }

    private <C> void evaluateOr( SearchResultHolder<ID, C> target, OrSearchExpression expression )
    {
        for( SearchExpression child : expression )
        {
            SearchExpression.Type childType = child.getType();
            // Leaf children are added straight into the target; compound children are evaluated in
            // a copy and merged back, so their AND steps do not narrow the shared results.
            if( childType == SearchExpression.Type.Condition || childType == SearchExpression.Type.Pre )
            {
                // leaf children are added directly to the target
                evaluateExpression( target, child );
                continue;
            }
            SearchResultHolder<ID, C> tempContainer = target.copyHolder();
            // The copy gets its own pending container, which a nested OR fills directly; it is
            // committed so that the merge takes what the child found.
            tempContainer.ensurePending();
            evaluateExpression( tempContainer, child );
            tempContainer.commitPending();
            target.mergeFrom( tempContainer );
        }
    }

    private void evaluatePrefiltered( SearchResultHolder<ID, ?> target, PrefilteredSearchExpression expression )
    {
        for( Object id : expression.getIDs() )
        {
            target.add( (ID)id, false, null, null, null );
        }
    }

    private void evaluateCondition( final SearchResultHolder<ID, ?> holder, final SearchCondition condition )
    {
        dispatchCondition( new ConditionVisitor<ID>()
        {
            @Override
            void visitAllIds( @Nonnull TagIndex<ID> tagIdx )
            {
                tagIdx.getAllIds( holder, condition );
            }

            @Override
            void visitTokens( @Nonnull TagIndex<ID> tagIdx, @Nonnull Object searchToken, SearchCondition condition )
            {
                tagIdx.searchToken( searchToken, condition, holder );
            }
        }, condition );
    }

    /**
     * Normalizes the right operand and sends each affected tag index to the visitor. A null tag
     * searches every suggested tag and needs a non-empty operand; an unknown tag name matches
     * nothing.
     */
    private void dispatchCondition( ConditionVisitor<ID> visitor, SearchCondition condition )
    {
        final String tag = condition.getLeftOperand();
        Object searchToken = condition.getRightOperand();
        SearchTermOperator operator = condition.getOperator();

        switch( operator )
        {
            case BETWEEN:
            case NOT_BETWEEN:
                Object[] range = (Object[])searchToken;
                Object o1 = normalizeOperand( range[0] );
                Object o2 = normalizeOperand( range[1] );
                // If either bound is not a string, the pair is dropped and chooseOperand falls
                // back to the raw array.
                searchToken = (o1 == null || o2 == null) ? null : new Object[]{o1, o2};
                break;
            default:
                searchToken = normalizeOperand( searchToken );
        }
        if( tag == null )
        {
            if( "".equals( searchToken ) || searchToken == null )
            {
                throw new IllegalArgumentException( "Empty left and right operant in search condition" );
            }
            //search all suggested tags
            for( Map.Entry<SearchTag, TagIndex<ID>> entry : indexes.entrySet() )
            {
                SearchTag searchTag = entry.getKey();
                if( searchTag.isSuggestedTag() )
                {
                    // The raw operand is passed along so ID and key tags can keep the original
                    // case and type.
                    Object o = chooseOperand( searchTag, operator, condition.getRightOperand(), searchToken );
                    visitor.visitTokens( entry.getValue(), o, condition );
                }
            }
            return;
        }
        SearchTag leftTag = tagsByName.get( tag );
        if( leftTag != null )
        {
            TagIndex<ID> tagIdx = indexes.get( leftTag );
            Object o = chooseOperand( leftTag, operator, condition.getRightOperand(), searchToken );
            // An empty operand, or StartsWith with a non-string operand, matches every id in the
            // tag.
            if( "".equals( o ) || (o == null && operator == SearchTermOperator.StartsWith) )
            {
                // search everything
                visitor.visitAllIds( tagIdx );
            }
            else
            {
                visitor.visitTokens( tagIdx, o, condition );
            }
        }
    }

    /**
     * Only exact String instances are normalized; any other type yields null so the raw operand is
     * used. The string is trimmed, lower-cased and cut to MAX_TOKEN_SIZE, e.g. 150 chars become
     * the first 100.
     */
    private static String normalizeOperand( Object o )
    {
        if( o == null || o.getClass() != String.class )
        {
            return null;
        }
        String searchToken = ((String)o).trim().toLowerCase();
        if( searchToken.length() > MAX_TOKEN_SIZE )
        {
            searchToken = searchToken.substring( 0, MAX_TOKEN_SIZE );
        }
        return searchToken;
    }

    /**
     * Choose the operand to use.
     *
     * @param tag the tag
     * @param operator the search operator
     * @param rawOperand the raw operand
     * @param normalizedOperand the normalized operand
     * @return the operant to use
     */
    private static Object chooseOperand( @Nonnull SearchTag tag, SearchTermOperator operator, @Nullable Object rawOperand,
                                         @Nullable Object normalizedOperand )
    {
        if( normalizedOperand == null )
        {
            return rawOperand;
        }
        // ID tags and KeyEquals on string maps compare the raw value, since keys and IDs are
        // case-sensitive.
        switch( tag.getDataType() )
        {
            case ID:
                return rawOperand;
            case StringMap:
                if( operator == SearchTermOperator.KeyEquals )
                {
                    return rawOperand;
                }
                return normalizedOperand;
            default:
                return normalizedOperand;
        }
    }

    private int maxPriority( Set<String> dataFields, Map<String, Integer> fieldSortMap )
    {
        // Stays Integer.MIN_VALUE if no matched field has a priority, so such entries sort as the
        // lowest priority.
        int priority = Integer.MIN_VALUE;
        for( String token : dataFields )
        {
            Integer prio = fieldSortMap.get( token );
            if( prio != null )
            {
                priority = Math.max( priority, prio.intValue() );
            }
        }
        return priority;
    }

    /**
     * Gets the lowest token value for a tag
     *
     * @param tag search tag
     * @param <T> the type of the values
     * @return the lowest value in the index
     */
    @Nullable
    public <T> T getMinToken( @Nonnull SearchTag tag )
    {
        // No check for a tag that is not indexed; a tag not added with addTag gives no index here.
        TagIndex<ID> tagIndex = indexes.get( tag );
        return (T)tagIndex.getMinToken();
    }

    /**
     * Gets the max token value for a tag
     *
     * @param tag search tag
     * @param <T> the type of the values
     * @return the highest value in the index
     */
    @Nullable
    public <T> T getMaxToken( @Nonnull SearchTag tag )
    {
        TagIndex<ID> tagIndex = indexes.get( tag );
        return (T)tagIndex.getMaxToken();
    }

    /**
     * Create an iterator of all values of one tag.
     *
     * @param tag the tag
     * @param ascending order of the iterator
     * @param <T> the type of the index values
     * @return a new Iterator
     */
    @Nonnull
    public <T> Iterator<T> createValuesIterator( @Nonnull SearchTag tag, boolean ascending )
    {
        TagIndex<ID> tagIndex = indexes.get( tag );
        return (Iterator<T>)tagIndex.createIterator( ascending, true, null, id -> true );
    }

    /**
     * Create an iterator of all ids that have an value for this tag
     *
     * @param tag the tag
     * @param ascending the order of the iterator
     * @return a new Iterator
     */
    @Nonnull
    public Iterator<ID> createIdsIterator( @Nonnull SearchTag tag, boolean ascending )
    {
        TagIndex<ID> tagIndex = indexes.get( tag );
        return (Iterator<ID>)tagIndex.createIterator( ascending, false, null, id -> true );
    }

    /**
     * Return the size of the index tag
     *
     * @param tag the tag
     * @return the size
     * @deprecated use one of the other methods (e.g. {@link #getIndexCountOfValues(SearchTag)})
     */
    @Deprecated
    public int getIndexCount( @Nonnull SearchTag tag )
    {
        return getIndexCountOfValues( tag );
    }

    /**
     * Return the number of unique values in the index of a tag
     *
     * @param tag the tag
     * @return the size
     */
    public int getIndexCountOfValues( @Nonnull SearchTag tag )
    {
        return countIndexed( tag, true );
    }

    /**
     * Return the number of unique indexed ids for a tag
     *
     * @param tag the tag
     * @return the size
     */
    public int getIndexCountOfIDs( @Nonnull SearchTag tag )
    {
        return countIndexed( tag, false );
    }

    private int countIndexed( @Nonnull SearchTag tag, boolean searchValues )
    {
        TagIndex<ID> index = indexes.get( tag );
        int count = 0;
        final Iterator<?> it = index.createIterator( true, searchValues, null, v -> true );
        while( it.hasNext() )
        {
            it.next();
            count++;
        }
        return count;
    }

    /**
     * Create an iterator of all values of one tag that start with searchToken. In case of a map tag the values
     * represents the display values.
     *
     * @param tag the tag
     * @param searchToken the search token
     * @param <T> the return type of the values.
     * @return a new iterator
     */
    public <T> Iterator<T> createDisplayValuesIterator( @Nonnull SearchTag tag, Comparable<?> searchToken )
    {
        return createDisplayValuesIterator( tag, searchToken, v -> true );
    }

    /**
     * Create an iterator of all values of one tag that start with searchToken. In case of a map tag the values
     * represents the display values.
     *
     * @param tag the tag
     * @param searchToken the search token
     * @param filter a ID filter
     * @param <T> the return type of the values.
     * @return a new iterator
     */
    @SuppressWarnings("unchecked")
    public <T> Iterator<T> createDisplayValuesIterator( @Nonnull SearchTag tag, Comparable<?> searchToken,
                                                        Predicate<ID> filter )
    {
        TagIndex<ID> tagIndex = indexes.get( tag );
        switch( tagIndex.getDataType() )
        {
            case StringMap:
            case IntegerMap:
                // Map tags match the display values directly by a case-insensitive prefix; empty
                // values are skipped.
                String lowerCaseToken = ((String)searchToken).toLowerCase();
                return (Iterator<T>)tag.getMapData().values().stream().filter(
                    v -> v.toLowerCase().startsWith( lowerCaseToken ) && !v.isEmpty() ).iterator();
            case Integer:
                try
                {
                    // A numeric tag turns a string token into its number; a blank string means no
                    // lower bound, and a string that is not a number yields no values.
                    if( searchToken != null && searchToken.getClass() == String.class )
                    {
                        if( StringFunctions.isEmpty( (String)searchToken ) )
                        {
                            searchToken = null;
                        }
                        else
                        {
                            searchToken = (Comparable<T>)Integer.valueOf( (String)searchToken );
                        }
                    }
                }
                catch( NumberFormatException ex )
                {
                    return Collections.emptyIterator();
                }
                break;
            case Long:
                try
                {
                    if( searchToken != null && searchToken.getClass() == String.class )
                    {
                        if( StringFunctions.isEmpty( (String)searchToken ) )
                        {
                            searchToken = null;
                        }
                        else
                        {
                            searchToken = (Comparable<T>)Long.valueOf( (String)searchToken );
                        }
                    }
                }
                catch( NumberFormatException ex )
                {
                    return Collections.emptyIterator();
                }
                break;
        }
        return (Iterator<T>)tagIndex.createIterator( true, true, searchToken, filter );
    }

    /**
     * Adds the listener for search result changes in the data cache
     *
     * @param listener the listener
     */
    public void addSearchResultListener( SearchResultListener<ID> listener )
    {
        // The engine is set before the per-index listeners are registered, and on removal cleared
        // only after they are removed.
        listener.setSearchEngine( this );
        AndSearchExpression searchExpression = listener.getCommand().getSearchExpression();
        updateListener( listener, true, searchExpression );
        listenerRegistry.addListener( listener );
    }

    /**
     * removes the listener for search result changes in the data cache
     *
     * @param listener the listener
     */
    public void removeSearchResultListener( SearchResultListener<ID> listener )
    {
        AndSearchExpression searchExpression = listener.getCommand().getSearchExpression();
        updateListener( listener, false, searchExpression );
        listenerRegistry.removeListener( listener );
        listener.setSearchEngine( null );
    }

    /**
     * Walks the expression tree like a search does and registers or removes the listener on every
     * index and token a condition touches. Prefiltered expressions have no index and are skipped.
     */
    private void updateListener( final SearchResultListener<ID> listener, final boolean adding,
                                 ArrayList<SearchExpression> expression )
    {
        for( SearchExpression searchExpression : expression )
        {
            switch( searchExpression.getType() )
            {
                case Condition:
                    dispatchCondition( new ConditionVisitor<ID>()
                    {
                        @Override
                        void visitAllIds( @Nonnull TagIndex<ID> tagIdx )
                        {
                            tagIdx.setListener( listener, adding );
                        }

                        @Override
                        void visitTokens( @Nonnull TagIndex<ID> tagIdx, @Nonnull Object searchToken,
                                          SearchCondition condition )
                        {
                            tagIdx.handleTokenChangedListener( searchToken, condition, listener, adding );
                        }
                    }, (SearchCondition)searchExpression );
                    break;
                case Or:
                case And:
                    updateListener( listener, adding, (ArrayList<SearchExpression>)searchExpression );
                    break;
                default:
            }
        }
    }

    /**
     * Callback for the tag indexes that are affected by a search condition.
     *
     * @param <ID> the id type
     */
    abstract static class ConditionVisitor<ID>
    {
        /**
         * Search all ids of a {@link TagIndex}
         *
         * @param tagIdx the tag index
         */
        abstract void visitAllIds( @Nonnull TagIndex<ID> tagIdx );

        /**
         * Search all token of a {@link TagIndex}
         *
         * @param tagIdx the tag idx
         * @param searchToken the normalized search token
         * @param condition condition that is processed
         */
        abstract void visitTokens( @Nonnull TagIndex<ID> tagIdx, @Nonnull Object searchToken, SearchCondition condition );
    }
}
