package com.inet.usersandgroups.api.takeout;

import com.inet.annotations.InternalApi;
import com.inet.http.servlet.ClientLocale;

import java.text.NumberFormat;

/**
 * Renders currency amounts in the takeout of a user's data: a number in the currency format of the locale of the thread.
 */
@InternalApi
public class CurrencyTakeoutDataRenderer implements TakeoutDataRenderer
{

    /**
     * The type of the values of this renderer.
     */
    public static final String TYPE = "currency";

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
        // The amount is formatted in the locale of the calling thread, so the same value can
        // render differently per request. A value that is not a Number makes format throw
        // IllegalArgumentException.
        return StringTakeoutDataRenderer.encode( NumberFormat.getCurrencyInstance( ClientLocale.getThreadLocale() ).format( value ) );
    }
}
