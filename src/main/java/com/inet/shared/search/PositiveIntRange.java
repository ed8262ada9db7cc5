package com.inet.shared.search;

import com.inet.annotations.InternalApi;

/**
 * A range of non-negative int positions, from left (inclusive) to right (exclusive).
 */
@InternalApi
public class PositiveIntRange
{
    private final int left;

    private final int right;

    /**
     * Create a new range.
     *
     * @param left the first position
     * @param right the position after the last one
     */
    public PositiveIntRange( int left, int right )
    {
        // The bounds are stored as given; nothing here checks that they are non-negative or that
        // left is at most right.
        this.left = left;
        this.right = right;
    }

    /**
     * Get the first position.
     *
     * @return the left bound
     */
    public int getLeft()
    {
        return left;
    }

    /**
     * Get the position after the last one.
     *
     * @return the right bound
     */
    public int getRight()
    {
        return right;
    }

    /**
     * Get the number of positions.
     *
     * @return right minus left
     */
    public int getLength()
    {
        // For example, left 3 and right 8 give 5. An empty range has left equal to right and gives
        // 0.
        return right - left;
    }
}
