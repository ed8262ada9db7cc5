package com.inet.search.command;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A search expression that matches a fixed set of ids.
 */
@InternalApi
public class PrefilteredSearchExpression implements SearchExpression
{
    @Nonnull
    private final Set<GUID> ids;

    /**
     * Create a new instance.
     *
     * @param ids the ids that match
     */
    public PrefilteredSearchExpression( @Nonnull Set<GUID> ids )
    {
        // Kept by reference, not copied, so later changes to the set change which ids match.
        this.ids = ids;
    }

    /**
     * Get the ids that match.
     *
     * @return the ids
     */
    @Nonnull
    public Set<GUID> getIDs()
    {
        return ids;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Type getType()
    {
        return Type.Pre;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEmpty()
    {
        // Follows the id set, so this result also changes when the set changes.
        return ids.isEmpty();
    }
}
