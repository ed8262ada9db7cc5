/*
 * Collects search hits as HashSets of ids; while fresh is set each id is taken, afterwards only
 * ids already in results, so successive adds narrow the set.
 */
package com.inet.search.index;

import com.inet.search.command.SearchCondition;

import java.util.HashSet;

/**
 * Used to merge sets with the SearchResultHolder structure
 */
class SetResultHolder<ID> extends SearchResultHolder<ID, HashSet<ID>>
{

    HashSet<ID> createSet()
    {
        return new HashSet<>();
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean add(Object id, boolean exactMatch, String tag, String token, SearchCondition condition)
    {
        // Always returns true; the tag, token and condition are not used.
        if (fresh || results.contains(id))
        {
            pending.add((ID)id);
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    void mergeFrom(SearchResultHolder holder)
    {
        pending.addAll(((SetResultHolder<ID>) holder).results);
    }

    @Override
    HashSet<ID> createContainer()
    {
        return createSet();
    }
}
