/*
 * Checks the ApplicationDescription registered once the shared test server has loaded the core
 * plugin: its name, a version equal to ServerPlugin.CORE_VERSION, default port 80, and a logo that
 * reads as an image 48 pixels wide. It also checks that the license callback answers 403 to both
 * GET and POST.
 */
package com.inet.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.process.TestServer;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * The description of the application that the core plugin registers, and its licence hook.
 */
public class InetApplicationDescriptionTest {

    @Test
    public void theCoreRegistersTheDescriptionOfTheApplication() throws Exception {
        // port() starts the shared server if no test has done so yet, which loads the core plugin
        // before the lookup.
        TestServer.port();
        ApplicationDescription app = ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class );
        assertEquals( "Acme Suite", app.getApplicationName() );
        assertEquals( ServerPlugin.CORE_VERSION, app.getVersion().toString() );
        assertEquals( 80, app.getDefaultPort() );
        BufferedImage logo = ImageIO.read( app.getRemoteGuiInformation().getLogoURL() );
        assertEquals( 48, logo.getWidth() );
    }

    @Test
    public void theLicenseCallbackIsRefused() throws Exception {
        // TestServer.request returns the status code, a blank and the body, so the prefix check
        // tests the code alone.
        assertTrue( TestServer.request( "GET", "/licensecallback?licensee=me&displayname=Full", null ).startsWith( "403 " ) );
        assertTrue( TestServer.request( "POST", "/licensecallback", null ).startsWith( "403 " ) );
    }
}
