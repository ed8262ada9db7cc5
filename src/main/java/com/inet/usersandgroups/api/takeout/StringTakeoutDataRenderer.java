package com.inet.usersandgroups.api.takeout;

import com.inet.annotations.InternalApi;

/**
 * Renders single strings in the takeout of a user's data; other values are rendered by their string form.
 */
@InternalApi
public class StringTakeoutDataRenderer implements TakeoutDataRenderer
{

    /**
     * The type of the values of this renderer.
     */
    public static final String TYPE = "string";

    @Override
    public String getType()
    {
        return TYPE;
    }

    @Override
    public String render( Object value )
    {
        // Other values use toString(), so a Boolean renders as true or false.
        return value == null ? "" : encode( value.toString() );
    }

    /**
     * Encode the characters of a text that HTML gives a meaning.
     *
     * @param text the text
     * @return the HTML
     */
    static String encode( String text )
    {
        StringBuilder html = new StringBuilder( text.length() );
        for( int i = 0; i < text.length(); i++ )
        {
            char c = text.charAt( i );
            // Only these four characters are replaced and every other character is copied
            // unchanged. Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. A null text throws
            // NullPointerException.
            switch( c )
            {
                case '<':
                    html.append( "&lt;" );
                    break;
                case '>':
                    html.append( "&gt;" );
                    break;
                case '&':
                    html.append( "&amp;" );
                    break;
                case '"':
                    html.append( "&quot;" );
                    break;
                default:
                    html.append( c );
            }
        }
        return html.toString();
    }
}
