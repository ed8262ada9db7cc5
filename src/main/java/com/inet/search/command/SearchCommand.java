package com.inet.search.command;

import com.inet.annotations.InternalApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class contains all data the {@link IndexSearchEngine} will need to find the searched values.
 *
 */
@InternalApi
public class SearchCommand {

    @Nonnull
    private AndSearchExpression searchExpression;

    private List<SearchExpression> boostingExpressions;

    private List<SearchExpression> visibleBoostingExpressions;

    @Nonnull
    private Map<String, Integer> priorities;

    private List<Predicate<?>> filters;

    /**
     * By default at most 500,000 results are returned.
     */
    private int resultLimit = 500_000;

    private SearchID id;

    /**
     * Create a SearchCommand with a single condition.
     *
     * @param leftOperand the tag or null
     * @param searchTermOperator the operator
     * @param rightOperand the value
     */
    public SearchCommand(@Nullable String leftOperand, @Nonnull SearchCondition.SearchTermOperator searchTermOperator, @Nonnull Object rightOperand) {
        // A null tag requires a non-null value; the SearchCondition constructor enforces this.
        this(new SearchCondition(leftOperand, searchTermOperator, rightOperand));
    }

    /**
     * Create a SearchCommand with the given query.
     *
     * @param searchExpression a query
     * @see SearchTag
     */
    public SearchCommand(@Nonnull SearchExpression searchExpression) {
        // A non-And expression is wrapped in a new AndSearchExpression by the main constructor.
        this(searchExpression, Collections.emptyMap());
    }

    /**
     * Create a SearchCommand with the given list of search terms. This searchTerms will be
     * connected with an {@link AndSearchExpression}.
     *
     * @param searchExpressions list of search terms
     */
    public SearchCommand(@Nonnull SearchExpression... searchExpressions) {
        this(new AndSearchExpression(), Collections.emptyMap());
        for (SearchExpression st : searchExpressions) {
            searchExpression.add(st);
        }
    }

    /**
     * Create a SearchCommand with the given search term and priorities.
     *
     * @param searchExpression a query
     * @param priorities the sorting priorities
     * @see #getPriorities() for details about priorities
     */
    public SearchCommand(@Nonnull SearchExpression searchExpression, @Nonnull Map<String, Integer> priorities) {
        // An AndSearchExpression passed in is used directly, not copied, so later additions change
        // the caller's object.
        if (searchExpression instanceof AndSearchExpression) {
            this.searchExpression = (AndSearchExpression)searchExpression;
        } else {
            this.searchExpression = new AndSearchExpression();
            this.searchExpression.add(searchExpression);
        }
        // The map is stored as given. The default Collections.emptyMap() cannot be modified.
        this.priorities = priorities;
    }

    /**
     * Add a additional filter for this search command.
     *
     * @param filter the filter
     */
    public void addFilter(Predicate<?> filter) {
        if (filters == null) {
            filters = new ArrayList<>();
        }
        filters.add(filter);
    }

    /**
     * Add a additional expression for this search. If this expression is true for an object
     * the object will be boosted.
     *
     * @param expression to boost
     */
    public void addBoostingExpression(SearchExpression expression) {
        if (boostingExpressions == null) {
            boostingExpressions = new ArrayList<>();
        }
        boostingExpressions.add(expression);
    }

    /**
     * Add a additional expression for this search. If this expression is true for an object
     * the object will be boosted and highlighted in frontend.
     *
     * @param expression to boost
     */
    void addVisibleBoostingExpression(SearchExpression expression) {
        if (visibleBoostingExpressions == null) {
            visibleBoostingExpressions = new ArrayList<>();
        }
        visibleBoostingExpressions.add(expression);
    }

    /**
     * Returns the term to search for.
     *
     * @return the searchExpression
     */
    @Nonnull
    public AndSearchExpression getSearchExpression() {
        return searchExpression;
    }

    /**
     * @return the boostingExpressions
     */
    @Nullable
    public List<SearchExpression> getBoostingExpressions() {
        return boostingExpressions;
    }

    /**
     * Returns a list of all {@link SearchExpression}s that will boost and highlight the
     * searchresults at the searchfrontend
     *
     * @return the visibleBoostingExpressions
     */
    @Nullable
    public List<SearchExpression> getVisibleBoostingExpressions() {
        return visibleBoostingExpressions;
    }

    /**
     * Returns the priorities of all search fields, to influence the ranking of the results.
     *
     * @return the priorities
     */
    @Nonnull
    public Map<String, Integer> getPriorities() {
        return priorities;
    }

    /**
     * Returns any additional filters, which will be applied on the search result.
     *
     * @param <ID> the type of the filter
     * @return the filter list
     */
    @Nullable
    public <ID> List<Predicate<ID>> getFilters() {
        // Unchecked cast; the caller must ask for the ID type the filters were written for. Null
        // if no filter was added.
        return (List<Predicate<ID>>)(List)filters;
    }

    /**
     * Set the resultLimit to limit the number of search results.
     *
     * @param resultLimit the limit
     */
    public void setResultLimit(int resultLimit) {
        this.resultLimit = resultLimit;
    }

    /**
     * Get the maximal number of search results that should be returned.
     *
     * @return the resultLimit
     */
    public int getResultLimit() {
        return resultLimit;
    }

    /**
     * Set the ID for the task of this search command.
     *
     * @param ID SearchID for this search
     */
    public void setID(@Nullable SearchID ID) {
        this.id = ID;
    }

    /**
     * Get the SearchID
     *
     * @return the ID
     */
    @Nullable
    public SearchID getID() {
        return id;
    }
}
