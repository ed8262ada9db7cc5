package com.inet.permissions;

import com.inet.annotations.InternalApi;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.http.PluginDispatcherServlet;
import com.inet.http.PluginServlet;
import com.inet.lib.util.EncodingFunctions;
import com.inet.shared.servlet.ServletUtils;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for the "/public" context path, which authenticates all requests as guest account.
 *
 */
@InternalApi
public class AnonymousServlet extends HttpServlet implements PluginServlet
{
  /**
   * Context path to serve anonymous and guest content
   */
  public static final String PUBLIC = "/public";

  /**
   * Cached length used when stripping "/public" from redirect URLs.
   */
  private static final int PUBLIC_LENGTH = PUBLIC.length();

  @Nonnull
  @Override
  public String getPathSpec()
  {
    return PUBLIC;
  }

  @Override
  public void service( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException
  {
    // Without a guest login, the "/public" segment is removed and the client is redirected to the
    // same resource under the normal context.
    if( !LoginManager.isGuestAccount() )
    {
      // the anonymous and guest servlet is always available, but not active if no guest user is login.
      String url = req.getRequestURL().toString();
      String pathInfo = req.getPathInfo();
      if( pathInfo != null )
      {
        pathInfo = EncodingFunctions.encodeUrlPath( pathInfo );
        int endIndex = url.length() - pathInfo.length();
        url = url.substring( 0, endIndex - PUBLIC_LENGTH ) + pathInfo;
      }
      else
      {
        url = url.substring( 0, url.length() - PUBLIC_LENGTH );
      }
      resp.sendRedirect( ServletUtils.createRedirectURL( req, url ) );
      return;
    }
    // make sure that the current login processor is an AnonymousLoginProcessor implementation
    LoginProcessor currentLoginProcessor = LoginProcessor.getCurrent();
    if( currentLoginProcessor != null )
    {
      // A wrapped processor is unwrapped so that an existing anonymous processor is recognized and
      // not replaced.
      currentLoginProcessor = currentLoginProcessor.unwrap( AnonymousLoginProcessor.class );
    }
    if( !(currentLoginProcessor instanceof AnonymousLoginProcessor) )
    {
      LoginManager.setCurrentLoginProcessor( req, new AnonymousLoginProcessor() );
    }
    String pathInfo = req.getPathInfo();
    if( pathInfo == null )
    {
      pathInfo = "/";
    }
    // Downstream links must resolve under "/public", so the context path is given that suffix.
    HttpServletRequest context = new HttpServletRequestWrapper( req )
    {
      @Override
      public String getContextPath()
      {
        return super.getContextPath() + PUBLIC;
      }

    };
    forward( pathInfo, context, resp );
  }

  /**
   * Make the forward to the resource with {@link PluginDispatcherServlet}.
   *
   * @param pathInfo the target path info
   * @param req the request
   * @param resp the response
   * @throws ServletException if an exception is thrown at target
   * @throws IOException if can not access the content
   */
  protected void forward( String pathInfo, HttpServletRequest req, HttpServletResponse resp )
      throws ServletException,
        IOException
  {
    PluginDispatcherServlet.forward( pathInfo, req, resp );
  }
}
