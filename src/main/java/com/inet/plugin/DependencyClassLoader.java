package com.inet.plugin;

import com.inet.annotations.InternalApi;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;

/**
 * The class loader of a plugin. It loads the classes of the plugin from its URLs and the classes of the added packages
 * from the class loaders given for them.
 */
@InternalApi
public class DependencyClassLoader extends URLClassLoader {

    static {
        // Lets loadClass lock per class name through getClassLoadingLock instead of on the whole
        // loader.
        registerAsParallelCapable();
    }

    private final String pluginId;

    /**
     * The added packages (name or prefix) with their class loaders, in the order they were added.
     */
    private final List<Object[]> packageLoaders = new CopyOnWriteArrayList<>();

    /**
     * Create a new instance.
     *
     * @param urls the URLs of the plugin's classes and resources
     * @param pluginId the id of the plugin
     */
    public DependencyClassLoader( URL[] urls, String pluginId ) {
        // The parent is the platform loader, not the application loader, so classes of the host
        // are only visible through the packages added with addClassLoader.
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
        // The list is copy-on-write, so a load already in progress keeps iterating the entries it
        // started with.
        packageLoaders.add( new Object[] { packageName, loader } );
    }

    /**
     * Loads a class of an added package from the class loader given for it, and all other classes, or a class that
     * the given loader does not have, from the platform and the URLs of the plugin.
     *
     * {@inheritDoc}
     */
    @Override
    protected Class<?> loadClass( String name, boolean resolve ) throws ClassNotFoundException {
        // The per-name lock, with findLoadedClass checked first, keeps two threads from defining
        // the same class twice.
        synchronized( getClassLoadingLock( name ) ) {
            Class<?> clazz = findLoadedClass( name );
            if( clazz == null ) {
                // The first matching loader that has the class wins, so the order of the
                // addClassLoader calls matters.
                for( Object[] entry : packageLoaders ) {
                    String packageName = (String)entry[0];
                    // An empty name matches every class. Any other name matches only at a package
                    // boundary: "com.inet" matches "com.inet.A" and "com.inet.sub.B" but not
                    // "com.inetx.C".
                    if( packageName.isEmpty() || name.startsWith( packageName + '.' ) ) {
                        try {
                            clazz = ((ClassLoader)entry[1]).loadClass( name );
                            break;
                        } catch( ClassNotFoundException ex ) {
                            // not in this loader, can be a class of the plugin
                        }
                    }
                }
            }
            if( clazz == null ) {
                // Passed as false because resolution is done once below, for both lookup paths.
                clazz = super.loadClass( name, false );
            }
            if( resolve ) {
                resolveClass( clazz );
            }
            return clazz;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "DependencyClassLoader of plugin " + pluginId;
    }
}
