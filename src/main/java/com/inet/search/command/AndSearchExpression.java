package com.inet.search.command;

import com.inet.annotations.InternalApi;

import java.util.ArrayList;

/**
 * A search expression that matches if all of its child expressions match.
 */
@InternalApi
public class AndSearchExpression extends ArrayList<SearchExpression> implements SearchExpression
{
    /**
     * {@inheritDoc}
     */
    @Override
    public Type getType()
    {
        // The child expressions are this list's own elements, added through the ArrayList methods.
        return Type.And;
    }
}
