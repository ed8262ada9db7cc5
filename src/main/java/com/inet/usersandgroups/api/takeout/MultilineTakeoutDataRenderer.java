package com.inet.usersandgroups.api.takeout;

import com.inet.annotations.InternalApi;

/**
 * Renders texts with several lines in the takeout of a user's data: each line break becomes a line break of HTML.
 */
@InternalApi
public class MultilineTakeoutDataRenderer implements TakeoutDataRenderer
{

    /**
     * The type of the values of this renderer.
     */
    public static final String TYPE = "multiline";

    @Override
    public String getType()
    {
        return TYPE;
    }

    @Override
    public String render( Object value )
    {
        if( value == null )
        {
            return "";
        }
        // Encoding runs first so the inserted <br> tags are not escaped. CRLF is matched before CR
        // and LF so it gives one break, not two.
        return StringTakeoutDataRenderer.encode( value.toString() ).replaceAll( "\\r\\n|\\r|\\n", "<br>" );
    }
}
