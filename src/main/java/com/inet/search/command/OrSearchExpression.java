package com.inet.search.command;

import com.inet.annotations.InternalApi;

import java.util.ArrayList;

/**
 * A search expression that matches if one of its child expressions matches.
 */
@InternalApi
public class OrSearchExpression extends ArrayList<SearchExpression> implements SearchExpression
{
    /**
     * {@inheritDoc}
     */
    @Override
    public Type getType()
    {
        // The child expressions are this list's own elements, added through the ArrayList methods.
        return Type.Or;
    }
}
