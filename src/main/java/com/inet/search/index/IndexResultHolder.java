/*
 * Collects search hits as IndexResultEntry objects keyed by id, in HashMaps made by
 * createResultMap. add looks up the id in results: a new entry is created only while fresh is set,
 * and an existing one takes the extra match unless freeze was called. Every accepted entry goes
 * into pending, which mergeFrom also fills from another holder's results. getResults hands out
 * finalResults, emptied first when the limit is zero.
 */
package com.inet.search.index;

import com.inet.search.command.SearchCondition;

import java.util.Collection;
import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A class to hold the results of an IndexSearchQuery.
 *
 * @param <ID> the type of the unique id of an entry
 */
class IndexResultHolder<ID> extends SearchResultHolder<ID,HashMap<ID,IndexResultEntry<ID>>>
{

    private final IndexSearchEngine<ID> engine;

    private boolean limitReached;

    private boolean frozen;

    IndexResultHolder( @Nullable IndexSearchEngine<ID> engine )
    {
        this.engine = engine;
    }

    HashMap<ID,IndexResultEntry<ID>> createResultMap()
    {
        return new HashMap<>();
    }

    @Override
    @SuppressWarnings( "unchecked" )
    public void mergeFrom( @Nonnull SearchResultHolder<ID,HashMap<ID,IndexResultEntry<ID>>> holder )
    {
        // Later entries replace earlier ones for the same id.
        pending.putAll( holder.results );
    }

    @Override
    @SuppressWarnings( "unchecked" )
    public boolean add( Object id, boolean exact, String tag, String token, SearchCondition condition )
    {
        IndexResultEntry<ID> entry = results.get( id );
        if (entry == null)
        {
            if( fresh )
            {
                entry = new IndexResultEntry<>( (ID)id, exact, tag, token, engine, condition );
            }
        }
        else if(!frozen)
        {
            entry.addMatch( exact, tag, token, condition );
        }
        if (entry != null)
        {
            // Inside a clause at depth two or more, the pending size caps what is added. For
            // example, with resultLimit 100 and 100 entries already pending, the entry is not
            // stored, limitReached turns true and false tells the caller to stop.
            if (inClause && depth >= 2 && pending.size() >= resultLimit)
            {
                limitReached = true;
                return false;
            }
            pending.put( (ID)id, entry );
        }
        // True lets the caller keep searching. A limit of zero or below returns false even after
        // the entry was stored.
        return resultLimit > 0;
    }

    boolean hasNoResults()
    {
        return results.isEmpty();
    }

    void incrementAllMatchCounts()
    {
        for( IndexResultEntry<ID> entry : results.values() )
        {
            entry.incrementMatchCount();
        }
    }

    @SuppressWarnings( "unchecked" )
    @Nonnull
    Collection<IndexResultEntry<ID>> getResults()
    {
        // A zero limit yields an empty collection.
        if( resultLimit == 0 )
        {
            finalResults.clear();
        }
        return finalResults.values();
    }

    boolean isLimitReached()
    {
        return limitReached;
    }

    @Override
    HashMap<ID,IndexResultEntry<ID>> createContainer()
    {
        return createResultMap();
    }

    void freeze()
    {
        frozen = true;
    }
}
