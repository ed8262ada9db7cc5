package com.inet.persistence.file;

import com.inet.cache.shutdown.ShutdownFinalizer;
import com.inet.cache.shutdown.ShutdownManager;
import com.inet.classloader.BaseLocator;
import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Factory for {@link FilePersistence} instances, which places the persistence into a folder specific for this factory.
 */
public class FilePersistenceFactory {

    /**
     * Provide initial set of the application name for instances of this class.
     */
    protected static String defaultAppName;

    private Path appFolder;

    private Configuration configuration;

    /**
     * This field initializer runs before the constructor body, so the null check below already
     * sees the final base name. A defaultAppName set beforehand overrides the core plugin id.
     */
    private String appName = defaultAppName == null ? ServerPluginManager.getInstance().getCorePluginId() : defaultAppName;

    /**
     * Create a new instance of the factory.
     * @param name name The name refers to a set of {@link Configuration}. The name consist of scope name and a name separated by '/'. If null, the current configuration is used.
     * @throws IOException If the directory for the persistence can not be created.
     */
    public FilePersistenceFactory( String name ) throws IOException {
        String fullName;
        boolean temp = false;
        if (appName == null) {
            throw new IllegalStateException("Core plugin is not set");
        }
        if (name != null) {
            // resolve scope and name
            int indexSeparator = name.indexOf('/');
            // Only the first '/' separates the scope. "a/b/c" gives scope "a" and configName
            // "b/c", which normalizes to "b#47c".
            if (indexSeparator < 0) {
                throw new IllegalArgumentException(
                        "The configuration name must be in the format scope/name, e.g. User/myConfig: " + name);
            }
            String scope = name.substring(0, indexSeparator);
            String configName = name.substring(indexSeparator + 1);
            // Example: "User/my config!" becomes "User_my config#33", because '!' has no numeric
            // value and its code is 33.
            fullName = scope + "_" + normalizeName(configName, false);
            // The configuration must be assigned before initAppFolder, because
            // getDefaultBasePath(true) reads it for the configured data path.
            configuration = ConfigurationManager.getInstance().get(name);
        } else {
            configuration = ConfigurationManager.getInstance().getCurrent();
            fullName = ConfigurationManager.getScopeName(configuration.getScope()) + '_';
            // A temp copy gets a timestamp folder name, so each run uses its own folder, which is
            // deleted again at shutdown.
            if (configuration.getScope() == 4 && Objects.equals(configuration.getName(), "<temp copy>")) {
                temp = true;
                // use timestamp to generate a fixed temp folder but with unique name for this run
                fullName += System.currentTimeMillis();
            } else {
                fullName += normalizeName(configuration.getName(), false);
            }
        }
        // The suffix is added before initAppFolder, because isUsableFolder checks the appName
        // subfolder of each candidate base path.
        this.appName += "_" + fullName;
        initAppFolder();

        if (temp) {
            // The finalizer is registered only for temp copies; it removes the whole app folder,
            // including its content.
            ShutdownManager.add(new ShutdownFinalizer() {

                @Override
                public void onShutdown() {
                    try {
                        IOFunctions.deleteDir(appFolder);
                    } catch (IOException e) {
                        e.printStackTrace(System.err);
                    }
                }

                @Override
                public int order() {
                    return 1000;
                }
            });
        }
    }

    /**
     * Get the instance of the persistence. The instance is bounded to a specific folder for this domain.
     * @return the persistence object.
     */
    @Nonnull
    public FilePersistence createInstance() {
        return new FilePersistence(appFolder.toFile());
    }

    /**
     * Create base path if necessary.
     * @throws IOException on error
     */
    void initAppFolder() throws IOException {
        Path appFolderTry = getDefaultBasePath( true ).resolve( appName );
        // createDirectories does not fail for an existing directory. The second check therefore
        // also catches a folder that exists but is not writable.
        if (!isWritableDir( appFolderTry )) {
            Files.createDirectories( appFolderTry );
        }
        if (!isWritableDir( appFolderTry )) {
            throw new IllegalStateException( "app folder '" + appFolderTry + "' could not be created" );
        }
        this.appFolder = appFolderTry;
        LogManager.getConfigLogger().status( "Initializing persistence in folder " + appFolder );
    }

    /**
     * @return the configuration the the folder is used for
     */
    protected Configuration getCurrentConfiguration() {
        return configuration;
    }

    /**
     * Get the default base path where the persistence folder are located. The method return the first available path without checking if there is enough free space
     * @param checkConfig if true, the configuration is also checked
     * @return the first usable base directory
     */
    public Path getDefaultBasePath( boolean checkConfig ) {
        // Candidates in order: configured APP_DATA_PATH, ProgramData, APPDATA, user.home, the
        // webapps or application folder, user.dir, tmpdir. The first writable one wins.
        Path appFolder = null;
        if( checkConfig ) {
            Configuration configuration = getCurrentConfiguration();
            String pathProp = configuration != null ? configuration.get( ConfigKey.APP_DATA_PATH.getKey(), null ) : null;
            if( pathProp != null && !pathProp.trim().isEmpty() ) {
                try {
                    // A configured path is used as is, without a subfolder. An invalid path is
                    // logged and the search falls through to the next candidate.
                    appFolder = Paths.get( pathProp.trim() );
                    if( !isUsableFolder( appFolder ) ) {
                        appFolder = null;
                    }
                } catch( Exception ex ) {
                    LogManager.getConfigLogger().error( ex );
                }
            }
        }
        if( appFolder == null ) {
            appFolder = resolveFolder( System.getenv( "ProgramData" ), "i-net software" );
        }
        if( appFolder == null ) {
            appFolder = resolveFolder( System.getenv( "APPDATA" ), "i-net software" );
        }
        if( appFolder == null ) {
            appFolder = resolveFolder( System.getProperty( "user.home" ), ".i-net software" );
        }
        if( appFolder == null ) {
            // search the web apps folder
            try {
                // Any exception here is logged as a warning, after which the search continues with
                // user.dir. This includes an application directory without a parent.
                File appDir = IOFunctions.getFile( BaseLocator.getBaseDirectory().getURL() );
                // if the application is located below a web app folder we choose this folder rather than the application folder
                if( "webapps".equalsIgnoreCase( appDir.getParentFile().getName() ) ) {
                    appFolder = resolveFolder( appDir.getParent(), ".persistence" );
                }
                if( appFolder == null ) {
                    appFolder = resolveFolder( appDir.toString(), ".persistence" );
                }
            } catch( Exception ex ) {
                if( LogManager.getConfigLogger().isWarning() ) {
                    LogManager.getConfigLogger().warn( ex );
                }
            }
        }
        if( appFolder == null ) {
            appFolder = resolveFolder( System.getProperty( "user.dir" ), ".persistence" );
        }
        if( appFolder == null ) {
            appFolder = resolveFolder( System.getProperty( "java.io.tmpdir" ), "i-net-software" );
        }
        if( appFolder == null ) {
            throw new IllegalStateException( "no usable directory found" );
        }
        return appFolder;
    }

    /**
     * Returns basePath/config, or null when basePath is null, empty (for example an unset
     * environment variable) or not writable. Only the last folder level is created.
     */
    private Path resolveFolder( String basePath, String config ) {
        Path appFolder = null;
        try {
            if( basePath != null && !basePath.isEmpty() ) {
                appFolder = Paths.get( basePath );
                if( !isWritableDir( appFolder ) ) {
                    appFolder = null;
                } else {
                    appFolder = appFolder.resolve( config );
                    if( !Files.isDirectory( appFolder ) ) {
                        Files.createDirectory( appFolder );
                        // grant write and modify access to the local users group
                        if( basePath.equals( System.getenv( "ProgramData" ) ) && Files.isDirectory( appFolder ) ) {
                            try {
                                // The process is not awaited, so the change may still be running
                                // when this method returns.
                                Runtime.getRuntime().exec( "C:\\Windows\\System32\\icacls.exe \"" + appFolder
                                    + "\" /grant *S-1-5-32-545:(OI)(CI)(W,M)" );
                            } catch( IOException ex ) {
                                LogManager.getConfigLogger().error( ex );
                            }
                        }
                    }
                    if( !isUsableFolder( appFolder ) ) {
                        appFolder = null;
                    }
                }
            }
        } catch( IOException ex ) {
            appFolder = null;
        }
        return appFolder;
    }

    /**
     * A folder is usable when it is writable and its appName subfolder either does not exist yet
     * or is itself writable.
     */
    private boolean isUsableFolder( Path path ) {
        if( isWritableDir( path ) ) {
            Path check = path.resolve( appName );
            return !Files.exists( check ) || isWritableDir( check );
        }
        return false;
    }

    private static boolean isWritableDir( Path path ) {
        return Files.isDirectory( path ) && Files.isWritable( path );
    }

    /**
     * Make a given name safe for file persistence.
     * @param src the original name
     * @param ignoreSpecialCharacters if true special characters are dropped, otherwise they are replaced by '#' and their numeric value.
     * @return the name safe for the file system with only basic characters and no special one.
     */
    public static String normalizeName( String src, boolean ignoreSpecialCharacters ) {
        // src must not be null; an empty src gives an empty name. Distinct names can collide: '²'
        // and '٢' both become "#2", and "²3" equals the control character 23 ("#23").
        StringBuilder name = new StringBuilder();
        for( int i = 0; i < src.length(); i++ ) {
            char ch = src.charAt( i );
            if( (ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || (ch == ' ') || (ch == '-') || (ch == '_')
                || (ch == '.') ) {
                name.append( ch );
            } else if( !ignoreSpecialCharacters ) {
                // append the numeric value of the character, or its unicode value if it has none
                name.append( '#' );
                int numericValue = Character.getNumericValue( ch );
                name.append( numericValue >= 0 ? numericValue : (int)ch );
            }
        }
        return name.toString();
    }

}
