package com.inet.http.error;

import com.inet.annotations.InternalApi;
import com.inet.authentication.base.LoginManager;
import com.inet.error.ErrorCodeHelper;
import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.servlet.ServletUtils;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 *  Sends an error page to the client, and logs any errors that occur.
 */
@InternalApi
public class ServletErrorHandler {

    /**
     * Sends an error page to the client, and logs any errors that occur.
     *
     * @param request
     *            the request that caused the unexpected throwable.
     * @param response
     *            the response whose output stream to use to send the error page.
     * @param th
     *            the error which occurred while servicing the request.
     */
    public static void sendErrorPage( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                      @Nonnull Throwable th ) {
        List<PrioritizedProvider> priority = new ArrayList<>();
        ServerPluginManager instance = ServerPluginManager.getInstance();
        List<ServletErrorHandlerProvider> providers = instance.get( ServletErrorHandlerProvider.class );
        if( providers.size() > 0 ) {
            for( ServletErrorHandlerProvider provider : providers ) {
                int pr = provider.priority( request, response, th );
                priority.add( new PrioritizedProvider( pr, provider ) );
            }
            // Sorts by descending priority, so the first entry is the provider that asked most
            // strongly. Equal priorities keep the order the plugin manager returned, because
            // Collections.sort is stable.
            Collections.sort( priority );
            PrioritizedProvider pro = priority.get( 0 );
            // A negative top priority means no provider wants this error, so the built-in page
            // below is used. A single non-negative provider takes over completely.
            if( pro.priority >= 0 ) {
                pro.getProvider().sendErrorPage( request, response, th );
                return;
            }
        }
        try {
            int errorCode = ErrorCodeHelper.getHttpStatusCode( th );
            response.setStatus( errorCode );
            ServletOutputStream out = response.getOutputStream();
            StringWriter html = new StringWriter();

            html.append( "<html><head><meta http-equiv='Content-Type' content='text/html;charset=UTF-8'/><title>Error "
                               + errorCode + "</title></head><body><h2>HTTP ERROR: " + errorCode
                               + "</h2><p>Problem accessing " );
            // The request URI and any exception text are escaped so that they appear as text in
            // the page and not as markup.
            html.append( encodeHtml( request.getRequestURI() ) );
            html.append( ". Reason:<pre>    " );
            // When the stack trace is hidden, only the throwable's toString (class name and
            // message) is shown to the client.
            if( ErrorCodeHelper.isHideStackTraceToUser( th, request ) ) {
                html.append( encodeHtml( th.toString() ) );
            } else {
                StringWriter stackTrace = new StringWriter();
                th.printStackTrace( new PrintWriter( stackTrace ) );
                html.append( encodeHtml( stackTrace.toString() ) );
            }
            html.append( "</pre></p><hr /><i><small>Powered by " );
            html.append( instance.getSingleInstance( ApplicationDescription.class ).getApplicationName() );
            html.append( "</small></i>" );
            // Encoded as UTF-8 to match the charset declared in the page's meta tag.
            out.write( html.toString().getBytes( StandardCharsets.UTF_8 ) );
        } catch( IOException e ) {
            // Failing to write the error page is only logged. The original throwable is not
            // reported again.
            LogManager.getConfigLogger().error( e );
        }
    }

    /**
     * Encodes the HTML special characters of a plain text.
     *
     * @param text the plain text, can be null
     * @return the text for use in HTML content
     */
    private static String encodeHtml( String text ) {
        // A null text yields an empty string.
        if( text == null ) {
            return "";
        }
        StringBuilder sb = new StringBuilder( text.length() );
        for( int i = 0; i < text.length(); i++ ) {
            char c = text.charAt( i );
            switch( c ) {
                case '<':
                    sb.append( "&lt;" );
                    break;
                case '>':
                    sb.append( "&gt;" );
                    break;
                case '&':
                    sb.append( "&amp;" );
                    break;
                case '"':
                    sb.append( "&quot;" );
                    break;
                case '\'':
                    sb.append( "&#39;" );
                    break;
                default:
                    sb.append( c );
            }
        }
        return sb.toString();
    }

    private static class PrioritizedProvider implements Comparable {

        private int priority;
        private ServletErrorHandlerProvider provider;

        PrioritizedProvider( int priority, ServletErrorHandlerProvider provider ) {
            this.priority = priority;
            this.provider = provider;
        }

        ServletErrorHandlerProvider getProvider() {
            return provider;
        }

        public int comparePriority( PrioritizedProvider o ) {
            // The arguments are reversed, so a higher priority sorts first. For example,
            // priorities 5, -1 and 10 sort to 10, 5, -1.
            return Integer.compare( o.priority, priority );
        }

        @Override
        public int compareTo( Object o ) {
            return comparePriority( (PrioritizedProvider)o );
        }
    }

    /**
     * Detects whether the throwable is a client side abort of the servlet container.
     *
     * @param th the throwable that should be checked
     * @return true if it is an client side abort
     */
    public static boolean isClientAbort( @Nonnull Throwable th ) {
        // Matches by exact class name, so there is no compile-time dependency on Jetty or Tomcat.
        // Subclasses of these exceptions are not detected.
        switch( th.getClass().getName() ) {
            case "org.eclipse.jetty.io.EofException":
            case "org.apache.catalina.connector.ClientAbortException":
                return true;
        }
        return false;
    }

    /**
     * Handle Unauthorized errors that would normally trigger the Authentication on servlet container side. We do that by a wrapper that tracks if the
     * output data is send or not and suppresses a further 401 error. We force the login and if the current user account changed and a
     * request page was given we redirect back to the requested page.
     *
     * @param request the request
     * @param response the response
     * @return false if a redirect was sent or output was written to the response, otherwise true
     */
    public static boolean handleUnautorized( HttpServletRequest request, HttpServletResponse response ) throws IOException {
        response.setStatus( HttpServletResponse.SC_UNAUTHORIZED );
        // A one-element array lets the anonymous wrapper change the flag.
        final boolean[] outputWritten = new boolean[]{false};
        response = new HttpServletResponseWrapper( response ) {

            @Override
            public ServletOutputStream getOutputStream() throws IOException {
                outputWritten[0] = true;
                return super.getOutputStream();
            }

            @Override
            public void sendError( int sc ) throws IOException {
                // Swallows only a 401 sendError, so the container does not start its own
                // authentication. Other status codes pass through.
                if( sc != HttpServletResponse.SC_UNAUTHORIZED ) {
                    super.sendError( sc );
                }
            }

            @Override
            public void flushBuffer() throws IOException {
                // Flushing would commit the response, so it is held back unless some code has
                // fetched the output stream.
                if( outputWritten[0] ) {
                    super.flushBuffer();
                }
            }
        };
        GUID userAccountIDBefore = UserManager.getInstance().getCurrentUserAccountID();
        if( LoginManager.forceLogin( request, response ) ) {
            GUID userAccountIDAfter = UserManager.getInstance().getCurrentUserAccountID();
            // Redirects only when someone is logged in afterwards and it is a different account. A
            // missing or unchanged account falls through.
            if( userAccountIDAfter != null && !Objects.equals( userAccountIDBefore, userAccountIDAfter ) ) {
                String page = request.getParameter( "RequestPage" );
                if( page != null ) {
                    response.sendRedirect( ServletUtils.createRedirectURL( request, page ) );
                    return false;
                }
            }
        }
        // True means nothing was written and the caller still owns the response.
        return !outputWritten[0];
    }
}
