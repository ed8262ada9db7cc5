package com.inet.search.veto;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * A veto on the use of a search index. It is handed to the owner of the index and is raised through its
 * {@link SearchIndexVetoPower}.
 */
@InternalApi
public class SearchIndexVeto
{
    @Nonnull
    private final String name;

    /**
     * Volatile, so a thread that checks the veto sees a change made by another thread without
     * locking.
     */
    private volatile boolean vetoed;

    /**
     * Create a new veto.
     *
     * @param name the name of the search index, for display
     */
    public SearchIndexVeto( @Nonnull String name )
    {
        // Only held for display; it plays no part in the veto state.
        this.name = name;
    }

    /**
     * Raise or lower the veto, for example while the search index is rebuilt.
     *
     * @param vetoed true to raise the veto
     */
    public void setVetoed( boolean vetoed )
    {
        this.vetoed = vetoed;
    }

    /**
     * Check whether the veto is raised.
     *
     * @return true while the search index must not be used
     */
    public boolean isVetoed()
    {
        return vetoed;
    }
}
