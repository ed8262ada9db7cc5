package com.inet.permissions.url;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.error.BaseErrorCode;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Permission checker for URLs.
 *
 */
@InternalApi
public class URLPermissionChecker {

    /**
     * The plugin checkers are read once when the class loads. Plugins registered later are not
     * consulted.
     */
    private static final List<PluginPermissionChecker> pluginCheckers = ServerPluginManager.getInstance().get( PluginPermissionChecker.class );

    /**
     * Built lazily by initLocalHosts. If resolving the local name throws, the set keeps whatever
     * entries were added before the failure.
     */
    private static HashSet<String> localHosts;

    /**
     * The report location check is enabled
     */
    private static final ConfigValue<Boolean> repositoryEnabled = new ConfigValue<>( ConfigKey.REPOSITORY_ENABLED );

    /**
     * The file locations are enabled
     */
    private static final ConfigValue<Boolean> fileLocationEnabled = new ConfigValue<>( ConfigKey.FILELOCATION_ENABLED );

    /**
     * The jndi locations are enabled
     */
    private static final ConfigValue<Boolean> jndiLocationEnabled = new ConfigValue<>( ConfigKey.JNDILOCATION_ENABLED );

    /**
     * The localhost locations are enabled
     */
    private static final ConfigValue<Boolean> localhostEnabled = new ConfigValue<>( ConfigKey.LOCALHOST_ENABLED );

    /**
     * The allowed repository locations
     */
    private static final ConfigValue<String[]> repositories = new ConfigValue<String[]>( ConfigKey.REPOSITORY ) {
        @Override
        protected String[] convert( @Nonnull String strValue ) throws IllegalArgumentException {
            // An empty string would split into one empty entry. That empty repository would be a
            // prefix of every URL and would allow every location.
            if( strValue.length() > 0 ) {
                return strValue.split( "[;,]" );
            }
            return new String[0];
        }
    };

    private static void initLocalHosts() {
        // This check and the fill are not synchronized, so concurrent first calls may see a set
        // that is still being filled.
        if( localHosts == null ) {
            try {
                localHosts = new HashSet<>();
                localHosts.add( "localhost" );
                localHosts.add( "127.0.0.1" );
                localHosts.add( "127.0.1.1" );
                localHosts.add( "0:0:0:0:0:0:0:1" );

                // Adds the machine's own host name and every address it resolves to, all
                // lowercased so that isLocalHost can match case-insensitively.
                String host = InetAddress.getLocalHost().getHostName();
                localHosts.add( host.toLowerCase() );
                for( InetAddress ia : InetAddress.getAllByName( host ) ) {
                    localHosts.add( ia.getHostAddress().toLowerCase() );
                    localHosts.add( ia.getHostName().toLowerCase() );
                }
            } catch( Exception e ) {
                LogManager.getApplicationLogger().error( e );
            }
        }
    }

    /**
     * Check report location of the main report or a sub report.
     *
     * @param url The URL to check. For example the main or sub report.
     * @throws AccessDeniedException If the URL not allowed.
     */
    public static void checkReportLocation( URL url ) throws AccessDeniedException {
        if( !repositoryEnabled.get().booleanValue() ) {
            return;
        }

        // Any plugin that accepts the URL allows it immediately, before any of the built-in rules
        // are checked.
        for( PluginPermissionChecker pluginPermissionChecker : pluginCheckers ) {
            if( pluginPermissionChecker.checkReportLocation( url ) ) {
                return;
            }
        }

        initLocalHosts();

        // if we have a jar url determine the url to the file
        try {
            // For a jar: URL, the check applies to the jar file itself. The entry path inside the
            // jar is ignored. If opening the connection fails, the original URL is checked
            // instead.
            URLConnection urlConnection = url.openConnection();
            if( urlConnection instanceof JarURLConnection ) {
                url = ((JarURLConnection)urlConnection).getJarFileURL();
            }
        } catch( Throwable ft ) {
            LogManager.getApplicationLogger().error( ft.getMessage() + "- while checking Report Location of " + url );
            LogManager.getApplicationLogger().error( ft );
        }

        String protocol = url.getProtocol();
        boolean isLocalFileOrPersistence = protocol.equals( "file" ) || protocol.equals( "persistence" );

        if( fileLocationEnabled.get().booleanValue() && isLocalFileOrPersistence ) {
            return;
        }

        if( jndiLocationEnabled.get().booleanValue() && protocol.equals( "jndi" ) ) {
            return;
        }

        if( localhostEnabled.get().booleanValue() && isLocalHost( url.getHost() ) ) {
            return;
        }

        String[] repository = repositories.get();
        if( repository.length > 0 ) {
            // Check if match with any repository
            String compare = url.toString();
            for( int i = 0; i < repository.length; i++ ) {
                try {
                    String rep = repository[i];
                    if( isLocalFileOrPersistence && rep.startsWith( "file:" ) ) {
                        // Drops the "file:" prefix, which is 5 characters, to get the directory
                        // path. For example, "file:/reports" becomes the directory "/reports".
                        File dir = new File( rep.substring( 5 ) );
                        File file = new File( url.getFile() );
                        if( isInsideDirectory( file, dir ) ) {
                            return;
                        }
                    } else if( compare.startsWith( rep ) ) {
                        return;
                    }
                } catch( IOException e ) {
                    LogManager.getApplicationLogger().error( e );
                }
            }
            if( url.getUserInfo() != null ) {
                try {
                    // try to cut out the username password
                    int index = compare.indexOf( url.getUserInfo() );
                    checkReportLocation( new URL( compare.substring( 0, index ) + compare.substring( index + url.getUserInfo().length() + 1 ) ) );
                    return;
                } catch( MalformedURLException e ) {
                    LogManager.getApplicationLogger().error( e );
                }
            }
        }

        if( LogManager.getApplicationLogger().isDebug() ) {
            LogManager.getApplicationLogger().debug( "Report location invalid!" );
        }

        // Reached when the repository check is enabled and no plugin, protocol, localhost or
        // repository rule allowed the URL.
        throw new AccessDeniedException( BaseErrorCode.IllegalPath, url );
    }

    /**
     * Check if an sub-directory is inside a parent directory
     *
     * @param file     the sub-directory
     * @param parentDir the parent directory
     * @return true if the file is inside the parent
     * @throws IOException if a path retrieval fail
     */
    static boolean isInsideDirectory( File file, File parentDir ) throws IOException {
        // Both paths are canonicalized, so ".." segments and symlinks cannot place a file outside
        // the directory while still matching the prefix.
        String filePath = file.getCanonicalPath();
        String parentDirPath = parentDir.getCanonicalPath();
        // The trailing separator stops a sibling from matching by prefix. For example,
        // "/data/rep2/x" is not inside "/data/rep".
        if( !parentDirPath.endsWith( File.separator ) ) {
            parentDirPath = parentDirPath + File.separator;
        }

        return filePath.startsWith( parentDirPath );
    }

    /**
     * Check if a host name is a local host name.
     *
     * @param host The host name
     * @return true if it a local host name
     */
    public static boolean isLocalHost( String host ) {
        initLocalHosts();
        // A null host throws here before the empty check is reached. The empty check covers URLs
        // without a host, such as file URLs.
        host = host.toLowerCase();
        return !StringFunctions.isEmpty( host ) && localHosts.contains( host );
    }

}
