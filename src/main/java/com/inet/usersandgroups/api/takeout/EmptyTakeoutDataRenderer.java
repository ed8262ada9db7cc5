package com.inet.usersandgroups.api.takeout;

import com.inet.annotations.InternalApi;

/**
 * Renders values that have no content to show in the takeout of a user's data: as nothing.
 */
@InternalApi
public class EmptyTakeoutDataRenderer implements TakeoutDataRenderer
{

    /**
     * The type of the values of this renderer.
     */
    public static final String TYPE = "empty";

    @Override
    public String getType()
    {
        return TYPE;
    }

    @Override
    public String render( Object value )
    {
        // The value is ignored even when it is not null, so the table cell always stays empty.
        return "";
    }
}
