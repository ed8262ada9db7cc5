package com.inet.persistence.spi;

import com.inet.annotations.InternalApi;
import com.inet.classloader.BaseLocator;
import com.inet.logging.LogLevel;
import com.inet.logging.StaticLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * Helper for the persistence implementation.
 */
@InternalApi
public class PersistenceURI
{

    private static String uri;

    static
    {
        // Lookup order: system property, then environment variable, then persistence.properties in
        // the lib dir. The first non-null value wins.
        String useUri = System.getProperty( "inet_persistence" );
        if( useUri == null )
        {
            useUri = System.getenv( "inet_persistence" );
        }
        if( useUri == null )
        {
            File config = new File( new File( getPersistenceLibDir() ), "persistence.properties" );
            if( config.exists() )
            {
                Properties props = new Properties();
                try (InputStream in = new FileInputStream( config ))
                {
                    props.load( in );
                    useUri = props.getProperty( "inet_persistence" );
                }
                catch( Throwable ignored )
                {
                }
            }
        }
        uri = useUri;
    }

    /**
     * @return the persistence lib where the configuration is placed
     */
    @Nonnull
    public static String getPersistenceLibDir()
    {
        // Logs to the console, as the regular logging may not be set up yet during early
        // configuration. Stack traces go to stderr; only levels at or below ERROR are printed.
        StaticLogger logger = new StaticLogger( "Config" )
        {

            @Override
            protected void log( LogLevel level, Object message )
            {
                if( message instanceof Throwable )
                {
                    ((Throwable)message).printStackTrace( System.err );
                }
                else if( level.getValue() <= LogLevel.ERROR.getValue() )
                {
                    System.out.println( message );
                }
            }
        };
        return BaseLocator.getBaseDirectory( logger ) + "/plugins/persistence";
    }

    /**
     * Get the persistence uri to store the persistence data.
     * 
     * @return uri or null if none is configured
     */
    public static String getPersistenceURI()
    {
        return uri;
    }

}
