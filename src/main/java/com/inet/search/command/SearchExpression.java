package com.inet.search.command;

import com.inet.annotations.InternalApi;

/**
 * A node of the expression tree of a {@link SearchCommand}.
 */
@InternalApi
public interface SearchExpression
{
    /**
     * The kinds of search expressions.
     */
    public enum Type
    {
        /**
         * All children must match ({@link AndSearchExpression}).
         */
        And,

        /**
         * One of the children must match ({@link OrSearchExpression}).
         */
        Or,

        /**
         * A single condition on a tag ({@link SearchCondition}).
         */
        Condition,

        /**
         * A fixed set of ids ({@link PrefilteredSearchExpression}).
         */
        Pre
    }

    /**
     * Get the kind of this expression.
     *
     * @return the type
     */
    Type getType();

    /**
     * Check whether this expression has no content.
     *
     * @return true if empty
     */
    boolean isEmpty();
}
