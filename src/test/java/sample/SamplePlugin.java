package sample;

import com.inet.http.PluginServlet;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A plugin that the tests pack into a plugin archive: it serves "/sample" and "/sample/deep" once it is initialized.
 */
@PluginInfo( id = "sample", group = "example", version = "1.0", description = "A sample plugin", icon = "sample/icon.png" )
public class SamplePlugin implements ServerPlugin {

    private boolean initialized;

    @Override
    public void registerExtension( ServerPluginManager spm ) {
        spm.register( PluginServlet.class, new TextServlet( "/sample" ) );
        spm.register( PluginServlet.class, new TextServlet( "/sample/deep" ) );
    }

    @Override
    public void init( ServerPluginManager spm ) {
        initialized = true;
    }

    @Override
    public void reset() {
    }

    @Override
    public void restart() {
    }

    /**
     * Answers with its path spec, the path info and whether the plugin is initialized; creates a session on request.
     */
    private class TextServlet implements PluginServlet {

        private final String pathSpec;

        TextServlet( String pathSpec ) {
            this.pathSpec = pathSpec;
        }

        @Override
        public String getPathSpec() {
            return pathSpec;
        }

        @Override
        public void init( ServletConfig config ) {
        }

        @Override
        public void service( HttpServletRequest request, HttpServletResponse response ) throws IOException {
            if( request.getParameter( "session" ) != null ) {
                request.getSession( true );
            }
            String text = pathSpec + " " + request.getPathInfo() + " " + initialized;
            response.getOutputStream().write( text.getBytes( StandardCharsets.UTF_8 ) );
        }

        @Override
        public void destroy() {
        }
    }
}
