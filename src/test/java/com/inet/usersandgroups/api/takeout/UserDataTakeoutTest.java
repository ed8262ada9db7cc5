/*
 * Checks that UserDataTakeout.render turns a user's account data, and the rows of registered
 * TakeoutDataProvider instances, into HTML. Each TakeoutData row is formatted by the renderer
 * named by its type. The account gets a display name that needs escaping, a stay-logged-in
 * session, a login and one permission. A provider is registered that returns four rows for that
 * user only and an empty list for every other ID. Rendering runs under the US locale, the expected
 * rows are then looked for in the HTML, and once the account is deleted render must refuse its ID.
 */
package com.inet.usersandgroups.api.takeout;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.authentication.stayloggedin.FieldStayLoggedIn;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.persistence.TestPersistence;
import com.inet.plugin.ServerPluginManager;
import com.inet.process.TestServer;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The takeout of a user's data through the registered providers and renderers.
 */
public class UserDataTakeoutTest {

    @Test
    public void theProvidersDataIsRenderedByTheRenderersOfItsTypes() throws Exception {
        TestPersistence.get();
        TestServer.port();
        UserManager manager = UserManager.getInstance();
        // nanoTime keeps the login name unique among the other accounts in the persistence.
        String login = "tom" + System.nanoTime();
        // The display name holds <, > and &, so the title and the Name row show that they are
        // HTML-escaped. The stay-logged-in JSON has lastUse 0, which appears as the epoch instant
        // 1970-01-01T00:00:00Z in the sessions row.
        GUID tom = manager.createUserAccount( UserAccountType.Standard, new MutableUserData().put( UsersAndGroups.FIELD_DISPLAYNAME, "Tom <T> & Co" )
                                                                                         .put( FieldStayLoggedIn.INSTANCE,
                                                                                               "[{\"clientID\":\"c1\",\"hashToken\":\"h\",\"provider\":\"system\",\"lastUse\":0,\"browser\":\"Firefox\",\"os\":\"Linux\"}]" ),
                                               new LoginSettings( "system", login ) ).getID();
        // Exactly one permission is granted, so the Permissions row holds exactly one list item.
        manager.updateUserPermissions( tom, Set.of( Permission.CONFIGURATION ), Set.of() );
        // the data of another plugin
        ServerPluginManager.getInstance().register( TakeoutDataProvider.class,
                                                    userID -> !userID.equals( tom ) ? Collections.emptyList()
                                                                    : List.of( new TakeoutData( "Credit", CurrencyTakeoutDataRenderer.TYPE, 12.5 ),
                                                                               new TakeoutData( "Address", MultilineTakeoutDataRenderer.TYPE, "Street 1\nTown" ),
                                                                               new TakeoutData( "Size", SelectTakeoutDataRenderer.TYPE, Map.of( "xl", "Extra large" ) ),
                                                                               new TakeoutData( "Note", EmptyTakeoutDataRenderer.TYPE, "not shown" ) ) );
        // The thread locale is saved before switching to US so that the credit of 12.5 renders as
        // $12.50. The finally block restores the saved locale for whatever runs next on this
        // thread.
        Locale locale = ClientLocale.getThreadLocale();
        ClientLocale.setThreadLocale( Locale.US );
        String html;
        try {
            html = UserDataTakeout.render( tom );
        } finally {
            ClientLocale.setThreadLocale( locale );
        }
        // Each part is checked on its own with contains, so the rows may come in any order and
        // other rows may appear between them. Notification settings is expected empty because none
        // were set. The Note row is empty because its EmptyTakeoutDataRenderer type shows nothing
        // of its value.
        for( String part : new String[] { "<title>Data of Tom &lt;T&gt; &amp; Co</title>", "<tr><th>Account type</th><td>Standard</td></tr>",
                                           "<tr><th>Login</th><td>" + login + " (system)</td></tr>",
                                           "<tr><th>Permissions</th><td><ul><li>configuration</li></ul></td></tr>",
                                           "<tr><th>Name</th><td>Tom &lt;T&gt; &amp; Co</td></tr>", "<tr><th>Notification settings</th><td></td></tr>",
                                           "<tr><th>Stay logged in sessions</th><td><ul><li>Firefox, Linux, system, 1970-01-01T00:00:00Z</li></ul></td></tr>",
                                           "<tr><th>Credit</th><td>$12.50</td></tr>", "<tr><th>Address</th><td>Street 1<br>Town</td></tr>",
                                           "<tr><th>Size</th><td>Extra large</td></tr>", "<tr><th>Note</th><td></td></tr>" } ) {
            // The message carries the whole HTML, so a failure shows what was actually rendered.
            assertTrue( html.contains( part ), part + " in " + html );
        }
        manager.deleteUserAccount( tom );
        // After deletion the ID is refused with IllegalArgumentException rather than rendered as
        // an empty account.
        assertThrows( IllegalArgumentException.class, () -> UserDataTakeout.render( tom ) );
    }
}
