package com.inet.search.index;

import javax.annotation.Nonnull;

/**
 * Interface for tags that can be suggested to the user.
 */
public interface SuggestedTag {

    /**
     * Get the displayName of the tag. It is shown as suggestion to the user.
     *
     * @return the displayName
     */
    @Nonnull
    String getDisplayName();

    /**
     * Check if this tag is a suggested tag.
     *
     * @return true if yes
     */
    boolean isSuggestedTag();
}
