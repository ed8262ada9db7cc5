package com.inet.search.command;

import com.inet.search.index.SuggestedTag;

import java.util.Collections;
import java.util.Iterator;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * An implementation of this interface can handle a text token from a search phrase.
 */
public interface TokenMatcher extends SuggestedTag
{

    /**
     * TokenMatcher can add a {@link SearchExpression} to a {@link SearchCommand} ({@link Type#Condition}) or defines a
     * filter ({@link Type#Filter}).
     */
    public enum Type
    {
        /**
         * Condition matchers add a search expression; Filter matchers add a predicate, or fall
         * back to text terms when they return null.
         */
        Condition,
        Filter
    }

    /**
     * Get the type of that implementation.
     * 
     * @return the type of that implementation
     */
    @Nonnull
    Type getType();

    @Override
    String getDisplayName();

    @Override
    default boolean isSuggestedTag()
    {
        // Token matchers are not offered as tag suggestions unless an implementation overrides
        // this.
        return false;
    }

    /**
     * Create an iterator with the values to display.
     * 
     * @param <T> the type of the value
     * @param startsWith the start of the values
     * @param filter a filter for the values
     * @return the iterator, by default an empty one
     */
    @SuppressWarnings("unchecked")
    @Nonnull
    default <T> Iterator<T> createDisplayValuesIterator( String startsWith, Predicate filter )
    {
        return Collections.emptyIterator();
    }

}
