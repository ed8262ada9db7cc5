/*
 * Lets a parent search engine suggest and query the fields of a child engine. addAllToIndex
 * registers one matcher per suggested child tag. Each matcher turns typed text into a
 * SearchCommand on that child tag, wrapped in a JoinSearchCondition on the parent's tag, so the
 * child search runs when the condition's right operand is read.
 */
package com.inet.search.command;

import com.inet.annotations.InternalApi;
import com.inet.search.SearchTag;
import com.inet.search.index.IndexSearchEngine;

import java.util.Iterator;
import java.util.function.Predicate;

/**
 * This class is a helper to handle join field suggestion and text parsing to generate a valid
 * JoinSearchCondition.
 */
@InternalApi
public class JoinTokenMatcher implements ConditionTokenMatcher {

    /**
     * Parent tag that the join condition matches with IN against the child search result.
     */
    private final String tag;

    private final SearchTag searchTag;

    private final IndexSearchEngine<?> searchEngine;

    public JoinTokenMatcher(String tag, IndexSearchEngine<?> searchEngine, SearchTag searchTag) {
        this.tag = tag;
        this.searchEngine = searchEngine;
        this.searchTag = searchTag;
    }

    public static void addAllToIndex(IndexSearchEngine<?> parentSearchEngine, String tag, IndexSearchEngine<?> childSearchEngine) {
        for (SearchTag field : childSearchEngine.getTags()) {
            // Child tags whose isSuggestedTag is false get no matcher on the parent.
            if (field.isSuggestedTag()) {
                parentSearchEngine.addTokenMatcher(new JoinTokenMatcher(tag, childSearchEngine, field));
            }
        }
    }

    @Override
    public String getDisplayName() {
        return searchTag.getDisplayName();
    }

    @Override
    public SearchExpression createSearchExpression(String searchPhrase, boolean quote) {
        SearchCommand command;
        if (quote) {
            command = new SearchCommand();
            // A quoted phrase becomes one Equals condition per word.
            String[] terms = searchPhrase.trim().split("\\s+");
            // For "big red" this adds Equals conditions for "big" and "red", which the command's
            // AND expression joins.
            for (String term : terms) {
                command.getSearchExpression().add(new SearchCondition(searchTag.getTag(), SearchCondition.SearchTermOperator.Equals, term));
            }
        } else {
            // Unquoted input is a prefix match on the whole phrase.
            command = new SearchCommand(searchTag.getTag(), SearchCondition.SearchTermOperator.StartsWith, searchPhrase);
        }
        return new JoinSearchCondition(tag, searchEngine, command);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSuggestedTag() {
        return true;
    }

    @Override
    public <T> Iterator<T> createDisplayValuesIterator(String startsWith, Predicate filter) {
        return searchEngine.createDisplayValuesIterator(searchTag, startsWith, x -> true);
    }

}
