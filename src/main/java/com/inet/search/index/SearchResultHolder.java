package com.inet.search.index;

import com.inet.annotations.InternalApi;
import com.inet.error.ErrorCode;
import com.inet.search.command.SearchCondition;

import javax.annotation.Nonnull;

/**
 * Collects the results of a search. For nested OR expressions a copy of the holder is created with
 * {@link #copyHolder()} and merged back with {@link #mergeFrom(SearchResultHolder)}.
 * <p>
 * It also tracks the depth of the evaluated expression tree and the limit of the result set.
 *
 * @param <ID> the id type of the results
 * @param <CONTAINER> the container for the result set
 */
@InternalApi
public abstract class SearchResultHolder<ID, CONTAINER> implements Cloneable
{
    /**
     * The current results, the results of the currently evaluated child and the final results.
     */
    CONTAINER results, pending, finalResults;

    /**
     * Nesting level of the expression being evaluated; evaluateExpression raises it before a child
     * and lowers it after, so it is back to its start value afterwards.
     */
    int depth;

    /**
     * fresh stays true until a pending container is committed, which tells an implementation that
     * no earlier AND child has narrowed the results yet.
     */
    boolean inClause, fresh;

    /**
     * The maximum number of returned entries. Set to 0 to cancel a running search.
     */
    int resultLimit = 500000;

    /**
     * Create a new SearchResultHolder with an empty container
     */
    SearchResultHolder()
    {
        // Until the first child runs, pending and results are the same container, so the first
        // evaluation fills results directly.
        results = createContainer();
        pending = results;
        fresh = true;
    }

    /**
     * Creates a new empty container for the result set.
     *
     * @return the new container
     */
    abstract CONTAINER createContainer();

    /**
     * Add a fragment to the resulting set.
     *
     * @param id the id of the entry
     * @param exact true if the indexed token equals the searched key
     * @param tag optional tag in which the token was found
     * @param token optional found token
     * @param condition the condition if this is a positive or negative filter
     * @return true to continue the search, false if the result limit is reached
     */
    public abstract boolean add( ID id, boolean exact, String tag, String token, SearchCondition condition );

    /**
     * Increment or decrement the depth of tree processing
     *
     * @param inc true to increment, false to decrement
     * @return the new depth
     */
    int adjustDepth( boolean inc )
    {
        if( inc )
        {
            return ++depth;
        }
        return --depth;
    }

    /**
     * Creates a copy of this SearchResultHolder without a pending container.
     *
     * @return copy of holder
     */
    @Nonnull
    SearchResultHolder<ID, CONTAINER> copyHolder()
    {
        try
        {
            // Shallow clone: the copy shares results and finalResults. Its pending is cleared so
            // the next ensurePending creates a separate container for the OR branch.
            SearchResultHolder<ID, CONTAINER> holder = (SearchResultHolder<ID, CONTAINER>)clone();
            holder.pending = null;
            return holder;
        }
        catch( CloneNotSupportedException ex )
        {
            //we own Cloneable
            ErrorCode.throwAny( ex );
            //just a dummy the exception above will be throw in all cases
            return null;
        }
    }

    /**
     * Merge the data from the other holder into this holder.
     *
     * @param other the other holder
     */
    abstract void mergeFrom( @Nonnull SearchResultHolder<ID, CONTAINER> other );

    /**
     * Set whether the currently evaluated child is the last child of an AND expression.
     *
     * @param inClause true for the last child
     */
    void setInClause( boolean inClause )
    {
        this.inClause = inClause;
    }

    /**
     * Makes sure a pending container exists. Used before a child expression is evaluated.
     */
    void ensurePending()
    {
        if( pending == null )
        {
            pending = createContainer();
        }
    }

    /**
     * Confirm the 'pending' result as 'result'.
     */
    void commitPending()
    {
        if( pending != null )
        {
            results = pending;
            pending = null;
            fresh = false;
        }
    }

    /**
     * Finish the filling of the result set.
     *
     * @throws IllegalStateException when the method was already called
     */
    void finish() throws IllegalStateException
    {
        // Can run only once per holder; finalResults is set only here.
        if( finalResults != null )
        {
            throw new IllegalStateException();
        }
        commitPending();
        finalResults = results;
    }

    /**
     * Set the maximum length of the resulting entries set.
     * @param resultLimit the new limit.
     */
    void setResultLimit( int resultLimit )
    {
        this.resultLimit = resultLimit;
    }

    /**
     * Get the maximum number of returned entries in the resulting set. When the returned value is 0 the limit is
     * reached or the search was cancelled ({@link #setResultLimit(int)}).
     *
     * @return the maximum number of entries that are returned
     */
    public int getResultLimit() {
        return resultLimit;
    }
}
