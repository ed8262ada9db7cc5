/*
 * Opens a JAR given as a path, a File or a byte array, and reads its entries in order until one's
 * name equals the given path exactly. On a match, the open stream is returned positioned at that
 * entry's data, and the caller must read and close it. If no entry matches, null is returned.
 */
package com.inet.magic.odf;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

public class JarHelper {


    public static InputStream getEntryInputStream(String jarFile, String path) throws FileNotFoundException, IOException {


        JarInputStream in = new JarInputStream(new FileInputStream(jarFile), false);
        for (JarEntry entry;(entry = in.getNextJarEntry()) != null;) {
            if (path.equals(entry.getName())) {
                // Returning the JarInputStream itself works because, after getNextJarEntry, its
                // reads stop at the end of the current entry.
                return in;
            }
        }
        in.close();
        return null;
    }

    public static InputStream getEntryInputStream(File jarFile, String path) throws FileNotFoundException, IOException {


        JarInputStream in = new JarInputStream(new FileInputStream(jarFile), false);
        for (JarEntry entry;(entry = in.getNextJarEntry()) != null;) {
            if (path.equals(entry.getName())) {
                return in;
            }
        }
        in.close();
        return null;
    }

    public static InputStream getEntryInputStream(byte[] jarFile, String path) throws FileNotFoundException, IOException {


        JarInputStream in = new JarInputStream(new ByteArrayInputStream(jarFile), false);
        for (JarEntry entry;(entry = in.getNextJarEntry()) != null;) {
            if (path.equals(entry.getName())) {
                return in;
            }
        }
        return null;
    }  
}
