/*
 * Tests the plugin manager against the shared test server, whose plugins folder holds the sample
 * archive and two archives without a usable plugin. The sample plugin must be loaded by its own
 * DependencyClassLoader, with a display name and icon from its archive. Only inetcore and sample
 * may be listed. Extensions registered at runtime are found by type and by name, and
 * single-instance lookups fail when more than one extension is registered. A registered
 * SearchIndexVetoPower runs its initializer once and reports its veto state to VetoManager.
 */
package com.inet.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.plugin.veto.VetoManager;
import com.inet.plugin.veto.VetoPower;
import com.inet.process.TestServer;
import com.inet.search.veto.SearchIndexVeto;
import com.inet.search.veto.SearchIndexVetoPower;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import sample.SamplePlugin;

/**
 * The plugins and their extensions.
 */
public class ServerPluginManagerTest {

    /**
     * An extension type of the test.
     */
    interface Probe extends NamedExtension {
    }

    /**
     * Finds the sample plugin among those loaded from the folder and checks its class loader,
     * display name and icon.
     */
    @Test
    public void aPluginOfTheFolderGetsItsOwnClassLoaderAndIsInitialized() throws Exception {
        TestServer.port();
        // The loop keeps the description with the id "sample". If none exists, plugin stays null
        // and the test fails at the getClassLoader call.
        ServerPluginDescription plugin = null;
        for( ServerPluginDescription desc : ServerPluginManager.getInstance().getPlugins() ) {
            if( desc.getId().equals( "sample" ) ) {
                plugin = desc;
            }
        }
        ClassLoader loader = plugin.getClassLoader();
        assertTrue( loader instanceof DependencyClassLoader );
        // The plugin object's class is defined by that loader.
        assertSame( loader, plugin.getServerPlugin().getClass().getClassLoader() );
        // not the class of the test's class path
        assertNotSame( SamplePlugin.class, plugin.getServerPlugin().getClass() );
        // The name comes from the key "plugin.id" in the archive's ConfigStructure.properties,
        // asked for with "id".
        assertEquals( "Sample plug-in", plugin.getDisplayName( "id", Locale.ENGLISH ) );
        try( InputStream in = plugin.getIcon().openStream() ) {
            // 207 is the byte count of the image that TestServer copies into the archive as the
            // icon named in plugin.properties.
            assertEquals( 207, in.readAllBytes().length );
        }
    }

    @Test
    public void archivesWithoutPluginClassOrPropertiesAreLeftOut() throws Exception {
        TestServer.port();
        List<String> ids = new ArrayList<>();
        for( ServerPluginDescription desc : ServerPluginManager.getInstance().getPlugins() ) {
            ids.add( desc.getId() );
        }
        // The archive with a missing plugin class and the one without plugin.properties are
        // absent, and inetcore comes before sample.
        assertEquals( "[inetcore, sample]", ids.toString() );
    }

    @Test
    public void extensionsAreFoundAgainAndVetoPowersAsked() {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // The manager is static and shared, but Probe is used only here, so nothing of this type
        // is registered yet.
        assertNull( spm.getOptionalInstance( Probe.class ) );
        Probe a = () -> "a";
        Probe b = () -> "B";
        spm.register( Probe.class, a );
        assertSame( a, spm.getSingleInstance( Probe.class ) );
        spm.register( Probe.class, b );
        assertEquals( List.of( a, b ), DynamicExtensionManager.getInstance().get( Probe.class ) );
        // With two extensions registered, a single-instance lookup refuses to choose.
        assertThrows( IllegalStateException.class, () -> spm.getSingleInstance( Probe.class ) );
        // With true, the name "b" finds the extension named "B". With false, the same lookup
        // throws.
        assertSame( b, spm.getSingleInstanceByName( Probe.class, "b", true ) );
        assertThrows( IllegalStateException.class, () -> spm.getSingleInstanceByName( Probe.class, "b", false ) );

        SearchIndexVeto veto = new SearchIndexVeto( "test" );
        // A one-element array lets the lambda count its runs.
        int[] runs = new int[1];
        // the initializer builds the owner of the index, which raises the veto and may consult it meanwhile
        spm.register( VetoPower.class, new SearchIndexVetoPower( veto, () -> {
            runs[0]++;
            veto.setVetoed( true );
            assertTrue( VetoManager.getInstance().isCurrentlyVetoed() );
            veto.setVetoed( false );
        } ) );
        // Asking the veto manager starts the veto power, and at this point the veto is not raised.
        assertFalse( VetoManager.getInstance().isCurrentlyVetoed() );
        veto.setVetoed( true );
        assertTrue( VetoManager.getInstance().isCurrentlyVetoed() );
        veto.setVetoed( false );
        assertFalse( VetoManager.getInstance().isCurrentlyVetoed() );
        // Several queries ran, but the initializer ran only once, even though it consulted the
        // manager itself while raising the veto.
        assertEquals( 1, runs[0] );
    }
}
