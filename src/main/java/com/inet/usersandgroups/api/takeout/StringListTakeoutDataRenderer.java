package com.inet.usersandgroups.api.takeout;

import com.inet.annotations.InternalApi;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Renders lists of strings in the takeout of a user's data: a collection or an array as a list of HTML.
 */
@InternalApi
public class StringListTakeoutDataRenderer implements TakeoutDataRenderer
{

    /**
     * The type of the values of this renderer.
     */
    public static final String TYPE = "stringlist";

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
        // A collection is used as is, an object array is wrapped, and any other value becomes a
        // one-item list.
        Collection<?> list = value instanceof Collection ? (Collection<?>)value
                        : value instanceof Object[] ? Arrays.asList( (Object[])value ) : Collections.singletonList( value );
        // An empty list still renders as <ul></ul>. A null item renders as the text "null".
        StringBuilder html = new StringBuilder( "<ul>" );
        for( Object item : list )
        {
            html.append( "<li>" ).append( StringTakeoutDataRenderer.encode( String.valueOf( item ) ) ).append( "</li>" );
        }
        return html.append( "</ul>" ).toString();
    }
}
