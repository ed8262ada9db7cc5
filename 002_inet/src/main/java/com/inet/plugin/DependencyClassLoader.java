package com.inet.plugin;

import com.inet.annotations.InternalApi;

import java.net.URL;
import java.net.URLClassLoader;

import javax.annotation.Nonnull;

/**
 * The class loader of a plugin. It loads the classes of the plugin from its URLs and the classes of the added packages
 * from the class loaders given for them.
 */
@InternalApi
public class DependencyClassLoader extends URLClassLoader {

    private final String pluginId;

    /**
     * Create a new instance.
     *
     * @param urls the URLs of the plugin's classes and resources
     * @param pluginId the id of the plugin
     */
    public DependencyClassLoader( URL[] urls, String pluginId ) {
        super( urls, ClassLoader.getPlatformClassLoader() );
        this.pluginId = pluginId;
    }

    /**
     * Load the classes of a package from the given class loader.
     *
     * @param packageName the name or prefix of the package
     * @param loader the class loader for the package
     */
    public void addClassLoader( @Nonnull String packageName, @Nonnull ClassLoader loader ) {
        throw new UnsupportedOperationException( "pending" );
    }
}
