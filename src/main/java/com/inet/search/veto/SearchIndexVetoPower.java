package com.inet.search.veto;

import com.inet.annotations.InternalApi;
import com.inet.plugin.veto.VetoPower;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

/**
 * The {@link VetoPower} of a search index: it raises its {@link SearchIndexVeto} while the index must not be used.
 */
@InternalApi
public class SearchIndexVetoPower extends VetoPower
{
    @Nonnull
    private final SearchIndexVeto veto;

    @Nonnull
    private final Runnable        initializer;

    /**
     * Makes sure the initializer starts at most once per instance, even when callers race.
     */
    private final AtomicBoolean   initialized = new AtomicBoolean();

    /**
     * Create a new veto power.
     *
     * @param veto the veto that this power raises
     * @param initializer creates the owners of the search index, so that they see the veto
     */
    public SearchIndexVetoPower( @Nonnull SearchIndexVeto veto, @Nonnull Runnable initializer )
    {
        this.veto = veto;
        this.initializer = initializer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isVetoed()
    {
        // set before the run, so that a veto consulted while the owners are built does not run it again
        if( initialized.compareAndSet( false, true ) )
        {
            // A caller that loses the race returns at once and does not wait for this run. If the
            // run throws, the flag stays set and the run is not tried again.
            initializer.run();
        }
        return veto.isVetoed();
    }
}
