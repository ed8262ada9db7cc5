package com.inet.plugin;

import com.inet.annotations.InternalApi;
import com.inet.logging.LogManager;
import com.inet.plugin.fs.ArchiveFile;
import com.inet.plugin.fs.FileResourceFile;
import com.inet.plugin.fs.ResourceFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manages the {@link ServerPlugin}s and the extensions that they register. See {@link ServerPlugin} for the
 * lifecycle of a plugin.
 */
@InternalApi
public class ServerPluginManager {

    /**
     * True if the servlet API is available.
     */
    public static final boolean IS_SERVLET_API;

    static {
        boolean servletApi;
        try {
            // Passing false only checks that the class can be found, without running its static
            // initializer. Throwable is caught because a missing or broken class can show up as an
            // Error such as NoClassDefFoundError rather than an exception.
            Class.forName( "javax.servlet.http.HttpServlet", false, ServerPluginManager.class.getClassLoader() );
            servletApi = true;
        } catch( Throwable th ) {
            servletApi = false;
        }
        IS_SERVLET_API = servletApi;
    }

    /**
     * Static initializers run in textual order, so IS_SERVLET_API is already set when this
     * constructor runs.
     */
    private static final ServerPluginManager INSTANCE = new ServerPluginManager();

    /**
     * The name of the archive entry with the properties of a plugin, see {@link ServerPluginDescription}.
     */
    static final String PLUGIN_PROPERTIES = "plugin.properties";

    private final Map<Class<?>, List<Object>> extensions = new ConcurrentHashMap<>();

    private final List<ServerPluginDescription> plugins = new CopyOnWriteArrayList<>();

    /**
     * Relative to the working directory until loadPlugins sets the folder.
     */
    private File pluginsDir = new File( "plugins" );

    private String corePluginId;

    /**
     * Get the instance of the manager.
     *
     * @return the instance
     */
    @Nonnull
    public static ServerPluginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Load the core plugin and the plugins of a folder: each is registered ({@link ServerPlugin#registerExtension})
     * and then initialized ({@link ServerPlugin#init}), each after the plugins it depends on. A plugin of the folder
     * that can not be loaded is logged and left out, see {@link #readDescription(File)}.
     *
     * @param corePlugin the core plugin of the application
     * @param pluginsDir the folder with the plugins to load
     */
    public void loadPlugins( @Nonnull ServerPlugin corePlugin, @Nonnull File pluginsDir ) {
        // Set first, so getTranslationsDir uses this folder even if loading fails later.
        this.pluginsDir = pluginsDir;
        List<ServerPluginDescription> descriptions = new ArrayList<>();
        try {
            ServerPluginDescription core = ServerPluginDescription.create( corePlugin, null );
            corePluginId = core.getId();
            descriptions.add( core );
        } catch( Exception ex ) {
            throw new IllegalStateException( "The core plugin can not be loaded", ex );
        }
        File[] files = pluginsDir.listFiles();
        if( files != null ) {
            // Sorting makes the load order independent of the file system. Among plugins with the
            // same id, the first one in this order wins, and the core plugin wins over all of
            // them.
            Arrays.sort( files );
            for( File file : files ) {
                String name = file.getName().toLowerCase();
                if( file.isFile() && (name.endsWith( ".zip" ) || name.endsWith( ".jar" )) ) {
                    try {
                        descriptions.add( readDescription( file ) );
                    } catch( Throwable th ) {
                        LogManager.getConfigLogger().error( "Plugin '" + file + "' can not be loaded: " + th );
                    }
                }
            }
        }
        // Registration and initialization are two passes, so every plugin has registered its
        // extensions before any init runs, and init can look up extensions of plugins that come
        // later in the order.
        List<ServerPluginDescription> registered = new ArrayList<>();
        for( ServerPluginDescription desc : sortByDependencies( descriptions ) ) {
            try {
                desc.loadServerPlugin();
                desc.getServerPlugin().registerExtension( this );
                registered.add( desc );
            } catch( Throwable th ) {
                // Only a failing core plugin is fatal. Any other plugin is logged and left out,
                // and it never reaches init.
                if( desc.getId().equals( corePluginId ) ) {
                    throw new IllegalStateException( "The core plugin can not be registered", th );
                }
                LogManager.getConfigLogger().error( "Plugin '" + desc.getId() + "' can not be loaded: " + th );
            }
        }
        for( ServerPluginDescription desc : registered ) {
            // An exception from init is not caught here. It ends loadPlugins, and only the plugins
            // initialized before it stay in the plugin list.
            desc.getServerPlugin().init( this );
            plugins.add( desc );
            LogManager.getConfigLogger().info( "Plugin '" + desc.getId() + "' " + desc.getVersionString() + " loaded" );
        }
    }

    /**
     * Read the description of a plugin archive: the entry {@value #PLUGIN_PROPERTIES} holds the values of
     * {@link PluginInfo} and the class of the plugin under the key "entrypoint"; the classes are in the entry
     * "server.jar" or "&lt;id&gt;.jar".
     *
     * @param file the plugin archive
     * @return the description
     * @throws IOException if the archive can not be read or has no plugin properties
     * @throws ClassNotFoundException if the properties name no plugin class
     * @throws IllegalArgumentException if the properties have no id
     */
    @Nonnull
    private ServerPluginDescription readDescription( @Nonnull File file ) throws IOException, ClassNotFoundException {
        ResourceFile location = new FileResourceFile( file );
        Properties props = new Properties();
        try( ArchiveFile archive = location.createArchiveFile() ) {
            ZipEntry entry;
            // The empty loop stops at the first entry named exactly like the properties, or
            // returns null at the end of the archive.
            while( (entry = archive.getNextEntry()) != null && !PLUGIN_PROPERTIES.equals( entry.getName() ) ) {
                // search the properties
            }
            if( entry == null ) {
                throw new IOException( "no " + PLUGIN_PROPERTIES + " in " + file );
            }
            try( InputStream in = archive.getInputStream( entry ) ) {
                props.load( in );
            }
        }
        File tempDir = new File( System.getProperty( "java.io.tmpdir" ), "inet-plugins" + File.separator + props.getProperty( "id" ) );
        ServerPluginDescription desc = new ServerPluginDescription( props, location, tempDir );
        // The directory is created only after the description was built. A description that fails
        // to build leaves no directory behind, and an existing directory is kept.
        tempDir.mkdirs();
        return desc;
    }

    /**
     * Order the plugins so that each comes after the plugins it depends on or is initialized after, and give each
     * plugin access to the packages of its dependencies. A plugin whose mandatory dependency is missing is left out.
     *
     * @param descriptions the plugins, the core plugin first
     * @return the plugins in the order of their registration and initialization
     */
    @Nonnull
    private static List<ServerPluginDescription> sortByDependencies( @Nonnull List<ServerPluginDescription> descriptions ) {
        Map<String, ServerPluginDescription> byId = new HashMap<>();
        for( ServerPluginDescription desc : descriptions ) {
            // A later plugin with an id that is already present is dropped without a log message.
            byId.putIfAbsent( desc.getId(), desc );
        }
        List<ServerPluginDescription> sorted = new ArrayList<>();
        List<ServerPluginDescription> open = new ArrayList<>( byId.values() );
        // HashMap iteration order is unspecified, so the input order is restored. For example,
        // [core, a, b] stays in that order when none of them depend on each other.
        open.sort( ( a, b ) -> Integer.compare( descriptions.indexOf( a ), descriptions.indexOf( b ) ) );
        boolean progress = true;
        // Each pass takes the first ready plugin and starts again from the front. Ready plugins
        // therefore keep their input order. The break also avoids a
        // ConcurrentModificationException from removing during iteration. The loop ends when a
        // full pass finds no ready plugin.
        while( !open.isEmpty() && progress ) {
            progress = false;
            for( ServerPluginDescription desc : open ) {
                if( isReady( desc, byId, sorted ) ) {
                    for( String id : desc.getDependencyIds() ) {
                        addPackages( desc, byId.get( id ) );
                    }
                    for( String id : desc.getOptionalDependencyIds() ) {
                        addPackages( desc, byId.get( id ) );
                    }
                    sorted.add( desc );
                    open.remove( desc );
                    progress = true;
                    break;
                }
            }
        }
        // Left over here are plugins with a missing mandatory dependency, and plugins caught in a
        // cycle of dependencies, optional dependencies or pre-init ids. The message lists all
        // mandatory ids, not only the missing ones.
        for( ServerPluginDescription desc : open ) {
            LogManager.getConfigLogger().error( "Plugin '" + desc.getId() + "' can not be loaded, missing dependencies: " + desc.getDependencyIds() );
        }
        return sorted;
    }

    /**
     * Check whether the plugins that a plugin needs before itself are sorted.
     *
     * @param desc the plugin
     * @param byId all plugins by their id
     * @param sorted the plugins sorted so far
     * @return true if the plugin can follow
     */
    private static boolean isReady( ServerPluginDescription desc, Map<String, ServerPluginDescription> byId, List<ServerPluginDescription> sorted ) {
        for( String id : desc.getDependencyIds() ) {
            // For a missing dependency byId gives null. The sorted list never contains null, so
            // such a plugin never becomes ready.
            if( !sorted.contains( byId.get( id ) ) ) {
                return false;
            }
        }
        List<String> before = new ArrayList<>( desc.getOptionalDependencyIds() );
        before.addAll( desc.getPreInitIds() );
        for( String id : before ) {
            ServerPluginDescription other = byId.get( id );
            // Optional dependencies and pre-init ids only affect the order when those plugins are
            // present.
            if( other != null && !sorted.contains( other ) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Give a plugin access to the packages of a plugin it depends on.
     *
     * @param desc the plugin
     * @param dependency the plugin it depends on or null if not available
     */
    private static void addPackages( ServerPluginDescription desc, ServerPluginDescription dependency ) {
        if( dependency != null && dependency.getPackages() != null ) {
            for( String pkg : dependency.getPackages() ) {
                desc.addDependency( pkg, dependency.getClassLoader() );
            }
        }
    }

    /**
     * Register an extension.
     *
     * @param <T> the type of the extension
     * @param type the class under which the extension is registered
     * @param extension the extension
     */
    public <T> void register( @Nonnull Class<T> type, @Nonnull T extension ) {
        // computeIfAbsent is atomic on ConcurrentHashMap, and the copy-on-write list lets readers
        // iterate while plugins register. The same extension registered twice appears twice.
        extensions.computeIfAbsent( type, t -> new CopyOnWriteArrayList<>() ).add( extension );
    }

    /**
     * Get all registered extensions of a type.
     *
     * @param <T> the type of the extensions
     * @param type the class of the extensions
     * @return the extensions, can be empty
     */
    @Nonnull
    @SuppressWarnings( "unchecked" )
    public <T> List<T> get( @Nonnull Class<T> type ) {
        List<Object> list = extensions.get( type );
        // The cast holds because register only adds instances of T under Class<T>. The returned
        // copy can be changed without touching the registry.
        return list == null ? new ArrayList<>() : new ArrayList<>( (List<T>)list );
    }

    /**
     * Get the single registered extension of a type.
     *
     * @param <T> the type of the extension
     * @param type the class of the extension
     * @return the extension
     * @throws IllegalStateException if not exactly one extension of the type is registered
     */
    @Nonnull
    public <T> T getSingleInstance( @Nonnull Class<T> type ) throws IllegalStateException {
        List<T> list = get( type );
        if( list.size() != 1 ) {
            throw new IllegalStateException( list.size() + " extensions registered for " + type.getName() + ", expected is one" );
        }
        return list.get( 0 );
    }

    /**
     * Get the registered extension of a type if there is one.
     *
     * @param <T> the type of the extension
     * @param type the class of the extension
     * @return the extension or null if none is registered
     */
    @Nullable
    public <T> T getOptionalInstance( @Nonnull Class<T> type ) {
        List<T> list = get( type );
        // With several registered, this returns the first one in registration order, and that
        // order follows the plugin order.
        return list.isEmpty() ? null : list.get( 0 );
    }

    /**
     * Get the registered extension of a type with the given name.
     *
     * @param <T> the type of the extension
     * @param type the class of the extension
     * @param name the name of the extension, see {@link NamedExtension#getExtensionName()}
     * @param ignoreCase true to compare the names case-insensitively
     * @return the extension
     * @throws IllegalStateException if no extension with the name is registered
     */
    public <T extends NamedExtension> T getSingleInstanceByName( @Nonnull Class<T> type, String name, boolean ignoreCase )
            throws IllegalStateException {
        for( T extension : get( type ) ) {
            String extensionName = extension.getExtensionName();
            if( ignoreCase ? extensionName.equalsIgnoreCase( name ) : extensionName.equals( name ) ) {
                return extension;
            }
        }
        throw new IllegalStateException( "No extension '" + name + "' registered for " + type.getName() );
    }

    /**
     * Get the descriptions of the loaded plugins, in the order of their initialization.
     *
     * @return the plugins, the core plugin first
     */
    @Nonnull
    public List<ServerPluginDescription> getPlugins() {
        return new ArrayList<>( plugins );
    }

    /**
     * Get the id of the core plugin of the application.
     *
     * @return the id or null if the core plugin is not set yet
     */
    @Nullable
    public String getCorePluginId() {
        return corePluginId;
    }

    /**
     * Get the directory with the translations of the plugins.
     *
     * @return the directory
     */
    @Nonnull
    public ResourceFile getTranslationsDir() {
        return new FileResourceFile( new File( pluginsDir, "translations" ) );
    }
}
