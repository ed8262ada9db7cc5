package com.inet.lib.io.data;

import com.inet.annotations.InternalApi;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Base64;

/**
 * This class should provide the support of the "data" scheme to allow advanced libraries the integration of it. The
 * implementation is based on the RFC 2397.
 */
@InternalApi
public class DataURLConnection extends URLConnection
{

  private String contentType;

  private InputStream stream;

  /**
   * Constructor based on base URL implementation. It allows the instantiation of this class based on expected way.
   * @param url the {@link URL} instance
   */
  protected DataURLConnection( URL url )
  {
    super( url );
  }

  @Override
  public void connect() throws IOException
  {
    // Parsing runs once; later calls reuse the same stream and content type.
    if( connected )
    {
      return;
    }
    // For a data URL the file part is everything after "data:".
    String file = url.getFile();
    int commaPos = file.indexOf( ',' );
    if( commaPos < 0 )
    {
      throw new IOException(
          "Wrong URL format. Missing a comma in '" + url + "'\nsee at http://www.ietf.org/rfc/rfc2397.txt for details." );
    }
    // An empty media type, as in "data:,hello", defaults to "text/plain".
    contentType = commaPos == 0 ? "text/plain" : file.substring( 0, commaPos );
    String data = file.substring( commaPos + 1 );
    int iBase64 = contentType.lastIndexOf( ';' );
    // Base64 is recognised when the last parameter is "base64" (RFC 2397).
    // "image/png;base64" is decoded and leaves "image/png", and
    // "text/plain;charset=utf-8;base64" leaves "text/plain;charset=utf-8".
    if( iBase64 >= 0 && "base64".equalsIgnoreCase( contentType.substring( iBase64 + 1 ) ) )
    {
      byte[] buffer;
      try
      {
        buffer = Base64.getDecoder().decode( data );
      }
      catch( IllegalArgumentException e )
      {
        contentType = null;
        throw new IOException( "Invalid base64 data in the data URL", e );
      }
      stream = new ByteArrayInputStream( buffer );
      contentType = contentType.substring( 0, iBase64 );
    }
    else
    {
      // Without base64, each char becomes one ISO-8859-1 byte; no percent-decoding is done here.
      stream = new ByteArrayInputStream( data.getBytes( "ISO-8859-1" ) );
    }

    connected = true;
  }

  @Override
  public InputStream getInputStream() throws IOException
  {
    connect();
    return stream;
  }

  /**
   * Overload method "getHeaderField" of {@link URLConnection} to allow access to the media type
   * of an URL by {@link URLConnection#getContentType()}. So this method should do the same and return the media type
   * of the provided data URL.
   * 
   * @param name should be "content-type" to return a valid data.
   */
  @Override
  public String getHeaderField( String name )
  {
    try
    {
      connect();
    }
    catch( IOException e )
    {
      // ignore, an invalid URL has no content type
    }
    // After a failed connect the content type stays null.
    if( "content-type".equalsIgnoreCase( name ) )
    {
      return contentType;
    }
    return super.getHeaderField( name );
  }

}
