package com.inet.logging;

import com.inet.annotations.InternalApi;

import javax.annotation.Nullable;

/**
 * Describes the source of the log messages of the current thread.
 */
@InternalApi
public interface SourceFactory
{

    /**
     * Get the description of the current source.
     *
     * @return the description or null if this factory does not know the source
     */
    @Nullable
    SourceDescription getSourceDescription();
}
