package com.inet.lib.util;

import com.inet.annotations.InternalApi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

/**
 * Helpers for files and streams.
 */
@InternalApi
public class IOFunctions {

    /**
     * Copy all data of the input stream to the output stream. No stream is closed.
     *
     * @param in the source
     * @param out the target
     * @throws IOException if reading or writing fails
     */
    public static void copyData( @Nonnull InputStream in, @Nonnull OutputStream out ) throws IOException {
        byte[] buffer = new byte[8192];
        // read returns -1 only at the end of the stream. A read of 0 bytes writes nothing, and the
        // loop goes on.
        for( int n; (n = in.read( buffer )) >= 0; ) {
            out.write( buffer, 0, n );
        }
    }

    /**
     * Delete a file or a directory with all its content.
     *
     * @param file the file or directory
     * @return true if it was deleted
     */
    public static boolean deleteDir( File file ) {
        // listFiles returns null for a plain file or on an I/O error. In both cases only the file
        // itself is deleted.
        File[] children = file.listFiles();
        if( children != null ) {
            for( File child : children ) {
                // The results for the children are ignored. If one remains, the delete of this
                // directory below returns false.
                deleteDir( child );
            }
        }
        return file.delete();
    }

    /**
     * Delete a file or a directory with all its content.
     *
     * @param path the file or directory
     * @throws IOException if the deletion fails
     */
    public static void deleteDir( @Nonnull Path path ) throws IOException {
        // A missing path is not an error. With NOFOLLOW_LINKS, a link whose target is gone still
        // exists and is deleted as itself.
        if( !Files.exists( path, LinkOption.NOFOLLOW_LINKS ) ) {
            return;
        }
        // The stream of Files.walk holds open directory handles and must be closed.
        try( Stream<Path> paths = Files.walk( path ) ) {
            // the deepest paths first, so that each directory is empty when it is deleted
            for( Path p : (Iterable<Path>)paths.sorted( Comparator.reverseOrder() )::iterator ) {
                Files.delete( p );
            }
        }
    }

    /**
     * Read the complete content of a file.
     *
     * @param file the file
     * @return the content
     * @throws IOException if reading fails
     */
    @Nonnull
    public static byte[] readBytes( @Nonnull File file ) throws IOException {
        return Files.readAllBytes( file.toPath() );
    }

    /**
     * Read the complete content of a file as a string.
     *
     * @param file the file
     * @param charset the encoding of the file
     * @return the content
     * @throws IOException if reading fails
     */
    @Nonnull
    public static String readString( @Nonnull File file, @Nonnull Charset charset ) throws IOException {
        return new String( readBytes( file ), charset );
    }

    /**
     * Get the file that a URL points to.
     *
     * @param url a URL of the file system
     * @return the file
     */
    @Nonnull
    public static File getFile( @Nonnull URL url ) {
        // new File(URI) accepts only a hierarchical "file" URI without authority, query or
        // fragment, and throws IllegalArgumentException otherwise.
        try {
            return new File( url.toURI() );
        } catch( URISyntaxException | IllegalArgumentException e ) {
            // e.g. a URL with unencoded spaces
            return new File( EncodingFunctions.decodeUrlPath( url.getPath() ) );
        }
    }
}
