package com.inet.search.utils;

import com.inet.annotations.InternalApi;
import com.inet.shared.search.PositiveIntRange;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A shortened result line together with the range of the original line that it shows.
 */
@InternalApi
public class ShortenedLineHolder
{
    /**
     * Never null; it is returned exactly as given.
     */
    @Nonnull
    private final String           line;

    @Nullable
    private final PositiveIntRange range;

    /**
     * Create a new instance.
     *
     * @param line the shortened line
     * @param range the shown range of the original line, or null if the line was not shortened
     */
    public ShortenedLineHolder( @Nonnull String line, @Nullable PositiveIntRange range )
    {
        this.line = line;
        // A null range means the line is shown whole, so callers must check for null before they
        // read the bounds.
        this.range = range;
    }

    /**
     * Get the shortened line.
     *
     * @return the line
     */
    @Nonnull
    public String getLine()
    {
        return line;
    }

    /**
     * Get the shown range of the original line.
     *
     * @return the range, or null if the line was not shortened
     */
    @Nullable
    public PositiveIntRange getRange()
    {
        return range;
    }
}
