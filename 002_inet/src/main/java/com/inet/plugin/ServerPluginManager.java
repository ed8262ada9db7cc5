package com.inet.plugin;

import com.inet.annotations.InternalApi;
import com.inet.plugin.fs.ResourceFile;

import java.io.File;
import java.util.List;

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
            Class.forName( "javax.servlet.http.HttpServlet", false, ServerPluginManager.class.getClassLoader() );
            servletApi = true;
        } catch( Throwable th ) {
            servletApi = false;
        }
        IS_SERVLET_API = servletApi;
    }

    private static final ServerPluginManager INSTANCE = new ServerPluginManager();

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
     * and then initialized ({@link ServerPlugin#init}).
     *
     * @param corePlugin the core plugin of the application
     * @param pluginsDir the folder with the plugins to load
     */
    public void loadPlugins( @Nonnull ServerPlugin corePlugin, @Nonnull File pluginsDir ) {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Register an extension.
     *
     * @param <T> the type of the extension
     * @param type the class under which the extension is registered
     * @param extension the extension
     */
    public <T> void register( @Nonnull Class<T> type, @Nonnull T extension ) {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Get all registered extensions of a type.
     *
     * @param <T> the type of the extensions
     * @param type the class of the extensions
     * @return the extensions, can be empty
     */
    @Nonnull
    public <T> List<T> get( @Nonnull Class<T> type ) {
        throw new UnsupportedOperationException( "pending" );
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
        throw new UnsupportedOperationException( "pending" );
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
        throw new UnsupportedOperationException( "pending" );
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
        throw new UnsupportedOperationException( "pending" );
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
        throw new UnsupportedOperationException( "pending" );
    }
}
