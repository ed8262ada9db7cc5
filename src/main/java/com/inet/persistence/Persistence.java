package com.inet.persistence;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigurationManager;
import com.inet.error.ErrorCode;
import com.inet.id.GUID;
import com.inet.lib.io.URLProtocolManager;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.persistence.file.FilePersistence;
import com.inet.persistence.file.FilePersistenceFactory;
import com.inet.persistence.spi.PersistenceFactory;
import com.inet.persistence.spi.PersistencePreferences;
import com.inet.persistence.spi.PersistenceURI;
import com.inet.persistence.spi.PersistenceURLHandler;
import com.inet.persistence.spi.WrappedPeferences;
import com.inet.search.index.FileSearchIndexPersistence;
import com.inet.thread.ServerLock;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.ForkJoinPool;
import java.util.prefs.Preferences;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Persistence, provide a generic way to store data.
 * <p>
 * This works very simple with key and value. The key describes how the value can access.
 */
@InternalApi
public interface Persistence {

    /**
     * Singleton of Persistence
     */
    abstract class Singleton {

        private static volatile Persistence instance;
        private static volatile Persistence recoveryInstance;

        /**
         * Double-checked lazy creation. The field is volatile, and the second check inside the
         * lock keeps the instance from being created twice.
         */
        static Persistence getOrCreateInstance() {
            Persistence p = instance;
            if( p == null ) {
                synchronized( Singleton.class ) {
                    if( instance == null ) {
                        instance = createPersistence( false );
                    }
                    p = instance;
                }
            }
            return p;
        }

        static Persistence getOrCreateRecoveryInstance() {
            Persistence p = recoveryInstance;
            if( p == null ) {
                synchronized( Singleton.class ) {
                    if( recoveryInstance == null ) {
                        // For the recovery instance, createPersistence may call
                        // getOrCreateInstance while the lock is held. That is fine because the
                        // lock is reentrant, and both fields then refer to the same object.
                        recoveryInstance = createPersistence( true );
                    }
                    p = recoveryInstance;
                }
            }
            return p;
        }

        @Nonnull
        private static Persistence createPersistence( boolean recovery ) {
            // the persistence uri generate
            String persistenceURI = PersistenceURI.getPersistenceURI();

            String recoveryPersistenceURI = ConfigurationManager.getRecoveryConfiguration();
            if( recovery ) {
                if( recoveryPersistenceURI == null ) {
                    // no recovery defined use normal instance
                    return getOrCreateInstance();
                }
            } else {
                // When a recovery configuration exists, the normal instance ignores the configured
                // URI and always uses the default file persistence.
                if( recoveryPersistenceURI != null ) {
                    // a recovery configuration is set, use the default file persistence
                    persistenceURI = null;
                }
            }

            try {
                if( StringFunctions.isEmpty( persistenceURI ) ) {
                    // null or empty then use default file persistence instance
                    FilePersistence persistence = new FilePersistenceFactory( recovery ? recoveryPersistenceURI : null ).createInstance();
                    reportStartup( "Persistence: " + persistence.getPersistenceFolder() );
                    return persistence;
                } else {
                    // search for additional Factory jars from the persistence lib directory
                    ClassLoader classLoader = Singleton.class.getClassLoader();
                    if( classLoader == null ) {
                        classLoader = ClassLoader.getSystemClassLoader();
                    }

                    List<URL> libs = new ArrayList<>();
                    File[] listFiles = new File( PersistenceURI.getPersistenceLibDir() ).listFiles();
                    if( listFiles != null ) {
                        for( File libFile : listFiles ) {
                            if( libFile.getName().toLowerCase().endsWith( ".jar" ) ) {
                                try {
                                    libs.add( libFile.toURI().toURL() );
                                } catch( MalformedURLException e ) {
                                    //that is unusual, can be ignored
                                }
                            }
                        }
                    }

                    // Jars in the persistence lib directory are layered over the current class
                    // loader, so that factories shipped there are found by ServiceLoader.
                    URLClassLoader loader = new URLClassLoader( libs.toArray( new URL[libs.size()] ), classLoader );

                    // find a Persistence Factory to create the Persistence
                    ServiceLoader<PersistenceFactory> factorys = ServiceLoader.load( PersistenceFactory.class, loader );

                    // note all factories to be handled at the error message
                    List<String> foundFactories = new ArrayList<>();
                    Persistence persistence = null;
                    for( PersistenceFactory factory : factorys ) {
                        // The first factory that returns non-null wins. Factories that decline are
                        // only collected for the error message.
                        persistence = factory.createPersistence( persistenceURI );
                        if( persistence != null ) {
                            break;
                        }
                        foundFactories.add( factory.getClass().getName() );
                    }
                    if( persistence == null ) {
                        // no factory found to handle the given config
                        throw new Error(
                                "No Persistence loaded for config: " + persistenceURI + "\n\tsearch in libraries: " + libs + "\n\tfound factories: "
                                        + foundFactories );
                    }
                    reportStartup( "Persistence: " + persistenceURI );
                    return persistence;
                }
            } catch( Throwable ex ) {
                ex.printStackTrace( System.err );
                reportStartup( ex );
                // throwAny rethrows the throwable without wrapping it. The return below only
                // satisfies the compiler.
                ErrorCode.throwAny( ex );
                // should never happen
                return null;
            }
        }

        private static void reportStartup( final Object message ) {
            // make sure that the logger is initialize in a background thread
            ForkJoinPool.commonPool().execute( () -> {
                ConfigurationManager cm = ConfigurationManager.getInstance();
                // wait until the config folder is set up
                cm.getCurrent();
                try {
                    Thread.sleep( 10 );
                } catch( Exception ex ) {
                }
                LogManager.getLogger( "Persistence" ).info( message );
                LogManager.getConfigLogger().info( message );
            } );
        }

        // register Persistence URL protocol to use it from the plugins
        static {
            // Registers the "persistence" URL protocol when Singleton loads. This lets toURL()
            // results and report locations with that protocol be opened.
            URLProtocolManager.register( "persistence", new PersistenceURLHandler() );
        }

    }

    /**
     * Get the persistence.
     *
     * @return a instance of the persistence
     */
    static Persistence getInstance() {
        return Singleton.getOrCreateInstance();
    }

    /**
     * Get the persistence for the recovery server.
     *
     * @return a instance of the persistence
     */
    static Persistence getRecoveryEnabledInstance() {
        return Singleton.getOrCreateRecoveryInstance();
    }

    /**
     * Reset the persistence instance. Can be used in Maintenance mode {@link MaintenanceMode#IN_PROGRESS} to open
     * persistence with another parameter.
     */
    static void reset() {
        synchronized( Singleton.class ) {
            // A reset is allowed only during IN_PROGRESS. The next getInstance call then builds a
            // new instance from the current configuration.
            if( MaintenanceMode.getState() != MaintenanceMode.IN_PROGRESS ) {
                throw new IllegalStateException( "Reset outside the maintenance mode." );
            }
            Singleton.instance = null;
            Singleton.recoveryInstance = null;
        }
    }

    /**
     * Returns a unique id of the server.
     *
     * @return the unique id of the server, can be null
     */
    @Nullable
    default String getUID() {
        return null;
    }

    /**
     * Resolve a path to a PersistenceEntry.
     *
     * @param path is a unique path string
     * @return the PersistenceEntry ready to use like a (key/value).
     * @throws NullPointerException     if the name is null
     * @throws IllegalArgumentException if the name is empty or contains invalid symbols
     */
    @Nonnull
    PersistenceEntry resolve( String path ) throws NullPointerException, IllegalArgumentException;

    /**
     * If the persistence is not set it is a standard file persistence
     *
     * @return true if it is standard file persistence
     */
    static boolean isFilePersistence() {
        return StringFunctions.isEmpty( PersistenceURI.getPersistenceURI() );
    }

    /**
     * Get a {@link Preferences} implementation for User or System layer.
     *
     * @param userLayer true for user layer storage
     * @return the {@link Preferences} implementation that is based on the current used {@link Persistence}
     */
    @Nonnull
    static Preferences getPreferences( boolean userLayer ) {
        if( isFilePersistence() ) {
            return new WrappedPeferences( userLayer ? Preferences.userRoot() : Preferences.systemRoot() );
        }
        return new PersistencePreferences( getInstance(), userLayer );
    }

    /**
     * Get a {@link com.inet.persistence.EventLogPersistence EventLogPersistence} to persist event log entries.
     *
     * @param source the name of the event log
     * @return a persistence that can be modified
     */
    @Nonnull
    EventLogPersistence getEventLogPersistence( String source );

    /**
     * Add a listener to be informed about events from all nodes.
     *
     * @param <T>      the type of the event
     * @param listener to post the event payload to
     */
    <T> void registerListener( PersistenceListener<T> listener );

    /**
     * Send an event to be received by all nodes.
     *
     * @param <T>     the type of the event
     * @param payload the payload
     */
    <T> void sendEvent( @Nonnull T payload );

    /**
     * Count nodes in the current cluster.
     *
     * @return the number or nodes (this node plus number of other currently reachable nodes)
     */
    int getNodeCount();

    /**
     * Get a {@link SearchIndexPersistence} to persist the search index defined by {@code name}.
     * <p>
     * The default implementation will store the index in a cleared folder of the temporary directory.
     *
     * @param name the name of the persistence
     * @return a persistence that can be modified
     */
    default <ID> SearchIndexPersistence<ID> getSearchIndexPersistence( @Nonnull String name ) {
        // The default index lives under the temp directory and is deleted on every call, so each
        // call starts with an empty index.
        File dir = new File( System.getProperty( "java.io.tmpdir" ) );
        File target = new File( dir, "index/" + name );
        IOFunctions.deleteDir( target );
        return new FileSearchIndexPersistence<>( target );
    }

    /**
     * Create a lock (not a read-write lock) for this persistence.
     *
     * @param name a unique name for the lock
     * @return a lock according the parameters
     */
    @Nullable
    ServerLock tryLock( @Nonnull String name );

    /**
     * Create a lock (not a read-write lock) for this persistence.
     * <p>
     * The {@code GUID.toString()} is used as name parameter.
     *
     * @see #tryLock(String)
     *
     * @param name the GUID for the lock
     * @return a lock according the parameters
     */
    @Nullable
    default ServerLock tryLock( @Nonnull GUID name ) {
        return tryLock( name.toString() );
    }

    /**
     * Create a lock (not a read-write lock) for this persistence.
     * <p>
     * The {@code Class.getName()} is used as name parameter.
     *
     * @see #tryLock(String)
     *
     * @param name the Class for the lock
     * @return a lock according the parameters
     */
    @Nullable
    default ServerLock tryLock( @Nonnull Class name ) {
        return tryLock( name.getName() );
    }

    /**
     * Create a read lock for this persistence.
     *
     * @param name a unique name for the lock
     * @return a lock according the parameters
     */
    @Nullable
    ServerLock tryReadLock( @Nonnull String name );

    /**
     * Create a write lock for this persistence.
     *
     * @param name a unique name for the lock
     * @return a lock according the parameters
     */
    @Nullable
    ServerLock tryWriteLock( @Nonnull String name );
}
