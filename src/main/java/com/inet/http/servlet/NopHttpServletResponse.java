package com.inet.http.servlet;

import com.inet.annotations.InternalApi;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * Implementation of {@link HttpServletResponse} that does nothing except keeping the status and adding cookies to a
 * target response.
 */
@InternalApi
public class NopHttpServletResponse implements HttpServletResponse {

  /**
   * The current status.
   * <p>
   * Default is HttpServletResponse.SC_OK (200).
   */
  private int status = HttpServletResponse.SC_OK;

  /**
   * A writer for the response, created on first request.
   */
  private PrintWriter writer;

  /**
   * An optional cookie target. if set, {@link #addCookie(Cookie)} will be executed on this response.
   */
  private HttpServletResponse m_cookieTarget;

  public void setCookieTarget( HttpServletResponse target ) {
    m_cookieTarget = target;
  }

  @Override
  public int getStatus() {
    return status;
  }

  @Override
  public String getHeader( String name ) {
    return null;
  }

  @Override
  public void addCookie( Cookie cookie ) {
    if( m_cookieTarget != null ) {
      m_cookieTarget.addCookie( cookie );
    }
  }

  @Override
  public void addDateHeader( String name, long date ) {
    // do nothing
  }

  @Override
  public void addHeader( String name, String value ) {
    // do nothing
  }

  @Override
  public void addIntHeader( String name, int value ) {
    // do nothing
  }

  @Override
  public boolean containsHeader( String name ) {
    return false;
  }

  @Override
  public String encodeRedirectURL( String url ) {
    return null;
  }

  @Override
  @SuppressWarnings( "deprecation" )
  public String encodeRedirectUrl( String url ) {
    return null;
  }

  @Override
  public String encodeURL( String url ) {
    return null;
  }

  @Override
  @SuppressWarnings( "deprecation" )
  public String encodeUrl( String url ) {
    return null;
  }

  @Override
  public void sendError( int sc ) throws IOException {
    status = sc;
  }

  @Override
  public void sendError( int sc, String msg ) throws IOException {
    status = sc;
  }

  @Override
  public void sendRedirect( String location ) throws IOException {
    status = HttpServletResponse.SC_MOVED_TEMPORARILY;
    // The Location header is dropped because setHeader does nothing here; only the 302 status is
    // kept.
    this.setHeader( "Location", location );
  }

  @Override
  public void setDateHeader( String name, long date ) {
    // do nothing
  }

  @Override
  public void setHeader( String name, String value ) {
    // do nothing
  }

  @Override
  public void setIntHeader( String name, int value ) {
    // do nothing
  }

  @Override
  public void setStatus( int sc ) {
    status = sc;
  }

  @Override
  public void setStatus( int sc, String sm ) {
    status = sc;
  }

  @Override
  public void flushBuffer() throws IOException {
    // do nothing
  }

  @Override
  public int getBufferSize() {
    return 0;
  }

  @Override
  public String getCharacterEncoding() {
    return null;
  }

  @Override
  public Locale getLocale() {
    return null;
  }

  @Override
  public ServletOutputStream getOutputStream() throws IOException {
    // a stream that discards what is written
    return new ServletOutputStream() {
      @Override
      public void write( int b ) {
        // do nothing
      }

      @Override
      public boolean isReady() {
        return true;
      }

      @Override
      public void setWriteListener( WriteListener writeListener ) {
        // do nothing
      }
    };
  }

  @Override
  public PrintWriter getWriter() throws IOException {
    if( writer == null ) {
      writer = new PrintWriter( new OutputStreamWriter( getOutputStream() ), true );
    }
    return writer;
  }

  @Override
  public boolean isCommitted() {
    return false;
  }

  @Override
  public void reset() {
    // do nothing
  }

  @Override
  public void setBufferSize( int size ) {
    // do nothing
  }

  @Override
  public void setContentLength( int len ) {
    // do nothing
  }

  @Override
  public void setContentType( String type ) {
    // do nothing
  }

  @Override
  public void setLocale( Locale loc ) {
    // do nothing
  }

  @Override
  public String getContentType() {
    return null;
  }

  @Override
  public void resetBuffer() {
    // do nothing
  }

  @Override
  public void setCharacterEncoding( String charset ) {
    // do nothing
  }

  @Override
  public void setContentLengthLong( long len ) {
    // do nothing
  }

  @Override
  public Collection<String> getHeaderNames() {
    return null;
  }

  @Override
  public Collection<String> getHeaders( String name ) {
    return null;
  }

}
