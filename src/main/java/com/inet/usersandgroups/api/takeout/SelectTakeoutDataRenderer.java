package com.inet.usersandgroups.api.takeout;

import com.inet.annotations.InternalApi;

import java.util.Map;
import java.util.StringJoiner;

/**
 * Renders values chosen from a list of options in the takeout of a user's data: the value maps the chosen options to their display names, which are rendered.
 */
@InternalApi
public class SelectTakeoutDataRenderer implements TakeoutDataRenderer
{

    /**
     * The type of the values of this renderer.
     */
    public static final String TYPE = "select";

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
        StringJoiner names = new StringJoiner( ", " );
        // Only the map's values, the display names, are shown; the keys are ignored. A value that
        // is not a Map throws ClassCastException, and an empty map gives an empty string.
        for( Object name : ((Map<?, ?>)value).values() )
        {
            names.add( StringTakeoutDataRenderer.encode( String.valueOf( name ) ) );
        }
        return names.toString();
    }
}
