package com.inet.permissions.url.legacy;

import com.inet.annotations.InternalApi;
import com.inet.error.ErrorCode;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the permissions of a directory from the old XML format:
 *
 * <pre>
 * &lt;permissions&gt;
 *     &lt;permission name="user or group" type="7"/&gt;
 * &lt;/permissions&gt;
 * </pre>
 *
 * where type is a combination of the types of {@link com.inet.permissions.url.FilePermissions}.
 */
@InternalApi
public class OldPermissionXMLUtils
{

    /**
     * Read the permissions from the given stream.
     *
     * @param inputStream the stream with the XML data
     * @return the permissions
     */
    public static OldPermissionUrlObject readPermission( InputStream inputStream )
    {
        OldPermissionUrlObject permission = new OldPermissionUrlObject();
        try
        {
            // Matches permission elements at any depth of the document, not only directly under
            // the root.
            NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( inputStream ).getElementsByTagName( "permission" );
            for( int i = 0; i < list.getLength(); i++ )
            {
                Element element = (Element)list.item( i );
                // A missing or non-numeric type makes parseInt throw and fails the whole read.
                // Spaces around the number are allowed.
                permission.addPermission( element.getAttribute( "name" ), Integer.parseInt( element.getAttribute( "type" ).trim() ) );
            }
        }
        catch( Exception ex )
        {
            // a damaged file is not converted, so that it is kept
            ErrorCode.throwAny( ex );
        }
        // Only reached when parsing succeeded, since throwAny rethrows.
        return permission;
    }
}
