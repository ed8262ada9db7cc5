package com.inet.usersandgroups.api.takeout;

import com.inet.annotations.InternalApi;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * The takeout of a user's data: the data of all registered {@link TakeoutDataProvider}s, each item rendered by the
 * registered {@link TakeoutDataRenderer} of its type, as an HTML page.
 */
@InternalApi
public class UserDataTakeout
{

    /**
     * Render the data of a user.
     *
     * @param userID the ID of the user account
     * @return the HTML page
     * @throws IllegalArgumentException if there is no account with the ID
     */
    @Nonnull
    public static String render( @Nonnull GUID userID )
    {
        UserAccount account = UserManager.getInstance().getUserAccount( userID );
        // Checked before any output, so an unknown ID throws instead of producing an empty page.
        if( account == null )
        {
            throw new IllegalArgumentException( "No user account with the ID " + userID );
        }
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // Fetched once and reused for every item.
        List<TakeoutDataRenderer> renderers = spm.get( TakeoutDataRenderer.class );
        // Encoded once and used twice, in <title> and <h1>, because the display name may contain
        // HTML characters.
        String title = StringTakeoutDataRenderer.encode( UsersAndGroups.MSG.getMsg( ClientLocale.getThreadLocale(), "takeout.title", account.getDisplayName() ) );
        StringBuilder html = new StringBuilder( "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" );
        html.append( title ).append( "</title></head><body>\n<h1>" ).append( title ).append( "</h1>\n<table>\n" );
        // Rows follow the order in which the plugin manager returns the providers, then each
        // provider's list order.
        for( TakeoutDataProvider provider : spm.get( TakeoutDataProvider.class ) )
        {
            for( TakeoutData data : provider.getTakeoutData( userID ) )
            {
                html.append( "<tr><th>" ).append( StringTakeoutDataRenderer.encode( data.getLabel() ) ).append( "</th><td>" );
                // Renderer output is inserted without further encoding, so each renderer must
                // encode what it emits.
                html.append( findRenderer( renderers, data.getType() ).render( data.getValue() ) ).append( "</td></tr>\n" );
            }
        }
        return html.append( "</table>\n</body></html>\n" ).toString();
    }

    /**
     * Find the renderer of a type.
     *
     * @param renderers the registered renderers
     * @param type the type
     * @return the renderer
     * @throws IllegalStateException if no renderer of the type is registered
     */
    private static TakeoutDataRenderer findRenderer( List<TakeoutDataRenderer> renderers, String type )
    {
        for( TakeoutDataRenderer renderer : renderers )
        {
            // The first renderer with the type wins; later ones with the same type are never used.
            if( renderer.getType().equals( type ) )
            {
                return renderer;
            }
        }
        throw new IllegalStateException( "No takeout renderer registered for the type " + type );
    }
}
