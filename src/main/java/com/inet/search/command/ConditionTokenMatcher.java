package com.inet.search.command;

import javax.annotation.Nonnull;

/**
 * Matcher to suggest conditions that can not be handled by the index.
 */
public interface ConditionTokenMatcher extends TokenMatcher {

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    default TokenMatcher.Type getType() {
        return TokenMatcher.Type.Condition;
    }

    /**
     * Create a s search expression for the given text. For the autocompletion only the last token should be
     * converted to a search term and all others should be ignored. For sub object tags this can be more than on search
     * term.
     *
     * @param value the search term
     * @return the search expression
     */
    @Nonnull
    default SearchExpression createSearchExpression(@Nonnull String value) {
        // The defaults call each other, so an implementation must override at least one of the two
        // methods or the call recurses until the stack overflows.
        return createSearchExpression(value, false);
    }

    /**
     * Create a s search expression for the given text. For the autocompletion only the last token should be
     * converted to a search term and all others should be ignored. For sub object tags this can be more than on search
     * term.
     *
     * @param value the search term
     * @param quote flag if the term is quoted
     * @return the search expression
     */
    @Nonnull
    default SearchExpression createSearchExpression(@Nonnull String value, boolean quote) {
        return createSearchExpression(value);
    }

}
