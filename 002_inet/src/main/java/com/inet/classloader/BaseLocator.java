package com.inet.classloader;

import com.inet.annotations.InternalApi;
import com.inet.logging.StaticLogger;
import com.inet.plugin.fs.ResourceFile;

import java.io.File;

import javax.annotation.Nonnull;

/**
 * Locates the base directory of the application, the folder below which the plugins and the
 * other application files are placed.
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
        throw new UnsupportedOperationException( "pending" );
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
        throw new UnsupportedOperationException( "pending" );
    }
}
