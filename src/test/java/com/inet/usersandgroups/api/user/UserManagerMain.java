package com.inet.usersandgroups.api.user;

import com.inet.plugin.InetcoreServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.veto.VetoManager;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;

import java.nio.file.Files;
import java.util.stream.Collectors;

/**
 * The process of {@link UserManagerTest} that starts as the server does, with an Integer field of its own and a field
 * that notes whether the veto is raised while the user manager is built, and then creates an account ("create") or
 * finds it ("find"). Its results are the lines that start with "&gt; ".
 */
public class UserManagerMain {

    public static void main( String[] args ) throws Exception {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // An empty plugin directory, so only the core plugin is loaded.
        spm.loadPlugins( new InetcoreServerPlugin(), Files.createTempDirectory( "plugins" ).toFile() );
        UserField<Integer> age = new UserField<>( "age", Integer.class );
        // An array so that the anonymous field can set it.
        boolean[] vetoed = new boolean[1];
        UserField<String> probe = new UserField<String>( "probe" ) {
            @Override
            public String getKey() {
                // asked as the stay-logged-in handler asks
                vetoed[0] |= VetoManager.getInstance().isCurrentlyVetoed();
                return super.getKey();
            }
        };
        // Both fields are registered before the user manager is built, which reads them.
        spm.register( UserField.class, age );
        spm.register( UserField.class, probe );
        UserManager manager = UserManager.getInstance();
        System.out.println( "> vetoed while built: " + vetoed[0] );
        System.out.println( "> vetoed after: " + VetoManager.getInstance().isCurrentlyVetoed() );
        // args[0] is the mode, args[1] the login.
        if( args[0].equals( "create" ) ) {
            UserAccount account = manager.createUserAccount( UserAccountType.Standard, new MutableUserData().put( UsersAndGroups.FIELD_DISPLAYNAME, "Rita Restart" )
                                                                                                            .put( age, 42 ),
                                                             new LoginSettings( "system", args[1] ) );
            System.out.println( "> " + account.getID() );
        } else {
            // Run as a second process, so the account, its Integer value and the index come from
            // what the first process wrote.
            UserAccount account = manager.findActiveUserAccount( args[1], "system" );
            System.out.println( "> " + account.getID() + " " + account.getDisplayName() + " " + account.getValue( age ) );
            // "restart" matches the display name "Rita Restart".
            System.out.println( "> " + manager.search( "restart", null, null, 10, null ).getEntries().stream().map( SearchResultEntry::getId )
                                              .collect( Collectors.toList() ) );
            // 42 is found through the age index with GE 40.
            System.out.println( "> " + manager.getSearchEngine().simpleSearch( new SearchCommand( "age", SearchTermOperator.GE, 40 ) ) );
        }
        // the index files are written when the process ends
        System.exit( 0 );
    }
}
