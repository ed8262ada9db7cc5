package com.inet.process;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import sample.SamplePlugin;

/**
 * The server of the tests, started once per test run through {@link ServerMain#start} on a free port, with a
 * plugins folder that holds the archive of {@link SamplePlugin} and two archives without a usable plugin class.
 */
public class TestServer {

    private static Server server;

    /**
     * Start the server if not done yet.
     *
     * @return the port
     * @throws Exception if the start fails
     */
    public static synchronized int port() throws Exception {
        // Synchronized and created only once, the server is shared by all tests of the JVM and is
        // never stopped.
        if( server == null ) {
            File plugins = Files.createTempDirectory( "plugins" ).toFile();
            try( ZipOutputStream zip = new ZipOutputStream( Files.newOutputStream( new File( plugins, "sample-1.0.zip" ).toPath() ) ) ) {
                // plugin.properties sits at the archive root, while the classes sit in the nested
                // server.jar.
                put( zip, "plugin.properties", "id=sample\nversion=1.0\ngroup=example\nicon=sample/icon.png\nentrypoint=sample.SamplePlugin\n".getBytes( StandardCharsets.UTF_8 ) );
                ByteArrayOutputStream jar = new ByteArrayOutputStream();
                try( ZipOutputStream server = new ZipOutputStream( jar ) ) {
                    // The class files are copied from the test class path, so the plugin's own
                    // class loader defines a separate SamplePlugin class.
                    put( server, "sample/SamplePlugin.class", read( "/sample/SamplePlugin.class" ) );
                    put( server, "sample/SamplePlugin$TextServlet.class", read( "/sample/SamplePlugin$TextServlet.class" ) );
                    // Each nested class needs its own entry; a missing one fails only when the
                    // plugin first uses it.
                    for( String name : new String[] { "SumEvent", "ClientEvent", "SecretEvent", "ErrorPage" } ) {
                        put( server, "sample/SamplePlugin$" + name + ".class", read( "/sample/SamplePlugin$" + name + ".class" ) );
                    }
                    // The entry name must match the icon key in plugin.properties.
                    put( server, "sample/icon.png", read( "/com/inet/config/structure/core/company_info_48.png" ) );
                    // This entry supplies the display name that ServerPluginManagerTest asserts.
                    put( server, "sample/structure/i18n/ConfigStructure.properties", "plugin.id=Sample plug-in\n".getBytes( StandardCharsets.UTF_8 ) );
                }
                put( zip, "server.jar", jar.toByteArray() );
            }
            // the named plugin class is not in the archive
            try( ZipOutputStream zip = new ZipOutputStream( Files.newOutputStream( new File( plugins, "noclass.zip" ).toPath() ) ) ) {
                // The entrypoint names a class that the jar does not contain, so the plugin cannot
                // be created.
                put( zip, "plugin.properties", "id=noclass\nversion=1.0\nentrypoint=sample.Missing\n".getBytes( StandardCharsets.UTF_8 ) );
                ByteArrayOutputStream jar = new ByteArrayOutputStream();
                try( ZipOutputStream server = new ZipOutputStream( jar ) ) {
                    put( server, "readme.txt", new byte[1] );
                }
                put( zip, "server.jar", jar.toByteArray() );
            }
            // no plugin properties at all
            try( ZipOutputStream zip = new ZipOutputStream( Files.newOutputStream( new File( plugins, "noproperties.jar" ).toPath() ) ) ) {
                // The archive holds plugin classes but no plugin.properties.
                put( zip, "sample/SamplePlugin.class", read( "/sample/SamplePlugin.class" ) );
            }
            // Port 0 lets the system choose a free port, which is read back from the first
            // connector.
            server = ServerMain.start( 0, plugins );
        }
        return ((ServerConnector)server.getConnectors()[0]).getLocalPort();
    }

    /**
     * Send a request to the server.
     *
     * @param method the HTTP method
     * @param path the path and query
     * @param accept the Accept header or null
     * @return the status code, a blank and the body
     * @throws Exception if the request fails
     */
    public static String request( String method, String path, String accept ) throws Exception {
        HttpURLConnection conn = (HttpURLConnection)new URL( "http://127.0.0.1:" + port() + path ).openConnection();
        conn.setRequestMethod( method );
        if( accept != null ) {
            conn.setRequestProperty( "Accept", accept );
        }
        int code = conn.getResponseCode();
        // Statuses of 400 and above have their body in the error stream, which can be null when
        // there is no body.
        InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
        String body = in == null ? "" : new String( in.readAllBytes(), StandardCharsets.UTF_8 );
        return code + " " + body;
    }

    private static void put( ZipOutputStream zip, String name, byte[] data ) throws IOException {
        zip.putNextEntry( new ZipEntry( name ) );
        zip.write( data );
        zip.closeEntry();
    }

    private static byte[] read( String resource ) throws IOException {
        try( InputStream in = TestServer.class.getResourceAsStream( resource ) ) {
            return in.readAllBytes();
        }
    }
}
