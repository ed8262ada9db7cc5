package com.inet.usersandgroups.api.takeout;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Extension that renders one kind of value in the takeout of a user's data, see {@link UserDataTakeout}.
 */
@InternalApi
public interface TakeoutDataRenderer
{

    /**
     * Returns the type of the values that this renderer renders, see {@link TakeoutData#getType()}.
     *
     * @return the type
     */
    @Nonnull
    String getType();

    /**
     * Render a value as HTML.
     *
     * @param value the value
     * @return the HTML
     */
    @Nonnull
    String render( @Nullable Object value );
}
