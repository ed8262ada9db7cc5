package com.inet.classloader;

import com.inet.annotations.InternalApi;
import com.inet.logging.LogLevel;
import com.inet.logging.LogManager;
import com.inet.logging.StaticLogger;
import com.inet.plugin.fs.FileResourceFile;
import com.inet.plugin.fs.ResourceFile;

import java.io.File;

import javax.annotation.Nonnull;

/**
 * Locates the base directory of the application, the folder below which the plugins and the
 * other application files are placed: the folder of the jar with these classes (the folder above
 * it if that is named "lib"), or the folder of the classes.
 */
@InternalApi
public class BaseLocator {

    /**
     * Get the base directory of the application.
     *
     * @return the base directory
     */
    @Nonnull
    public static ResourceFile getBaseDirectory() {
        // Warnings go to the config logger as warnings. Every other level, info included, is
        // logged only as debug.
        return new FileResourceFile( getBaseDirectory( new StaticLogger( "Config" ) {
            @Override
            protected void log( LogLevel level, Object message ) {
                if( level == LogLevel.WARNING ) {
                    LogManager.getConfigLogger().warn( message );
                } else {
                    LogManager.getConfigLogger().debug( message );
                }
            }
        } ) );
    }

    /**
     * Get the base directory of the application on the file system. It can be called before the
     * logging is set up.
     *
     * @param logger the logger that reports how the directory was found
     * @return the base directory
     */
    @Nonnull
    public static File getBaseDirectory( @Nonnull StaticLogger logger ) {
        File dir;
        try {
            // The code source can be null, or its URL may not convert to a file. Any such
            // exception falls back to the working directory.
            dir = new File( BaseLocator.class.getProtectionDomain().getCodeSource().getLocation().toURI() );
        } catch( Exception ex ) {
            logger.warn( ex );
            dir = new File( System.getProperty( "user.dir" ) );
            logger.info( "Base directory from the working directory: " + dir );
            return dir;
        }
        // A folder of classes is not a file and is used unchanged.
        if( dir.isFile() ) {
            // a jar file: its folder, or the folder above a "lib" folder
            dir = dir.getParentFile();
            // The parent check keeps a "lib" folder at the root of the file system as the result
            // instead of null.
            if( "lib".equalsIgnoreCase( dir.getName() ) && dir.getParentFile() != null ) {
                dir = dir.getParentFile();
            }
        }
        logger.info( "Base directory from the location of the classes: " + dir );
        return dir;
    }
}
