package com.inet.search.index;

import com.inet.search.command.SearchCommand;

import javax.annotation.Nullable;

/**
 * Listener for getting notifications about changes in the search result.
 *
 * @param <ID> the id
 */
public abstract class SearchResultListener<ID> {

    /**
     * The command is fixed for the listener's whole life; only the engine registration changes.
     */
    private final SearchCommand command;

    private IndexSearchEngine<ID> searchEngine;

    /**
     * Starts as true, so the first notifyIfChanged always calls onPossibleChange once, even if
     * nothing was indexed.
     */
    private boolean changed = true;

    /**
     * Create a new instance.
     *
     * @param command the search command to observe
     */
    public SearchResultListener( SearchCommand command ) {
        this.command = command;
    }

    /**
     * Set the search engine this listener is registered at. If engine is null the listener is unregistered.
     *
     * @param engine the engine or null
     */
    void setSearchEngine( @Nullable IndexSearchEngine<ID> engine ) {
        // A listener can belong to only one engine at a time; passing null unregisters it, and the
        // listener can then be registered again.
        if (searchEngine != null && engine != null) {
            throw new IllegalStateException("SearchResultListener already registered");
        }
        searchEngine = engine;
    }

    /**
     * Get the IndexSearchEngine this listener is registered at.
     *
     * @return the engine
     */
    protected IndexSearchEngine<ID> getSearchEngine() {
        return searchEngine;
    }

    /**
     * Get the search command that should be observed.
     *
     * @return the command
     */
    protected SearchCommand getCommand() {
        return command;
    }

    /**
     * Called if a search value might have change. There could be false positive notifications.
     */
    protected abstract void onPossibleChange();

    /**
     * Only sets the flag; callbacks are gathered and delivered by notifyIfChanged, so many index
     * changes give one callback.
     */
    void markChanged() {
        changed = true;
    }

    void notifyIfChanged() {
        if (changed) {
            // The flag is cleared before the callback runs, so a change marked during the callback
            // causes a further notification.
            changed = false;
            onPossibleChange();
        }
    }
}
