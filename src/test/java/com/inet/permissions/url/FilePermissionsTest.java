package com.inet.permissions.url;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Permissions of folders in their permission files.
 */
public class FilePermissionsTest {

    @Test
    public void permissionsOfAFolderAreStoredAndReadBack( @TempDir Path dir ) throws Exception {
        URL url = dir.toUri().toURL();
        assertNull( FilePermissions.getPermission( url ) );
        PermissionUrlObject permission = new PermissionUrlObject();
        permission.setPermission( "alice", FilePermissions.TYPE_READ | FilePermissions.TYPE_WRITE );
        FilePermissions.setPermission( url, permission );

        assertTrue( Files.isRegularFile( dir.resolve( ".inet.permissions" ) ) );
        PermissionUrlObject read = FilePermissions.getPermission( url );
        assertEquals( FilePermissions.TYPE_READ | FilePermissions.TYPE_WRITE, read.getPermission( "alice" ) );
        assertEquals( FilePermissions.TYPE_NONE, read.getPermission( "bob" ) );
    }

    @Test
    public void aLegacyFileIsConvertedOnceAndRemoved( @TempDir Path dir ) throws Exception {
        Path legacy = dir.resolve( "reportPermissions.xml" );
        Files.writeString( legacy, "<?xml version=\"1.0\"?>\n<permissions>\n  <permission name=\"admins\" type=\"7\"/>\n"
                        + "  <permission name=\"carol\" type=\"4\"/>\n</permissions>\n" );
        URL url = dir.toUri().toURL();
        PermissionUrlObject converted = FilePermissions.getPermission( url );
        assertEquals( FilePermissions.TYPE_ALL, converted.getPermission( "admins" ) );
        assertEquals( FilePermissions.TYPE_READ, converted.getPermission( "carol" ) );
        assertFalse( Files.exists( legacy ) );

        // later reads come from the permission file
        assertEquals( FilePermissions.TYPE_READ, FilePermissions.getPermission( url ).getPermission( "carol" ) );
        assertTrue( Files.isRegularFile( dir.resolve( ".inet.permissions" ) ) );
    }
}
