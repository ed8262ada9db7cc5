package com.inet.http;

import com.inet.authentication.FormLoginServlet;
import com.inet.authentication.LoginServlet;
import com.inet.logging.LogManager;
import com.inet.permissions.AnonymousServlet;
import com.inet.plugin.DynamicExtensionManager;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * Maps incoming request's path to PluginServlet.
 * Instances of this class are immutable.
 */
class PluginServletMapper {

  /**
   * Holds extension servlets plus the three built-in login servlets; a trie entry's servlet slot
   * stores an index into this list plus one.
   */
  private List<PluginServlet> servlets;

  /**
   * Flat trie of 3-int entries (char, next node start, servlet index + 1); each node is a run of
   * entries closed by -1, and the root starts at 0.
   */
  private int[] pathTrie;

  private PluginServlet defaultServlet;

  PluginServletMapper( ServletConfig config , @Nullable PluginServletMapper old ) throws ServletException {
    pathTrie = new int[]{ -1 };
    servlets = DynamicExtensionManager.getInstance().get( PluginServlet.class );
    // The built-in servlets are appended after the extension lookup, so they take the highest
    // indexes and are inserted into the trie first.
    servlets.add( new AnonymousServlet() );
    servlets.add( new LoginServlet() );
    servlets.add( new FormLoginServlet() );
    // Must run after the list is complete, since the trie stores list indexes.
    pathTrie = buildPathTrie();
    // Runs while defaultServlet is still null, so a path with no match returns null here instead
    // of a fallback.
    defaultServlet = findServletByPath( "/report" );
    // do not use the default servlet if it is the servlet registered for "/"
    if( defaultServlet != null && "/".equals( defaultServlet.getPathSpec() ) ) {
      defaultServlet = null;
    }
    // Servlets present in both the old and new mapper are neither initialized again nor destroyed;
    // only new ones get init and only dropped ones get destroy.
    List<PluginServlet> oldServlets = old != null ? old.servlets : null;
    for( PluginServlet s : servlets ) {
      if( oldServlets == null || !oldServlets.contains( s ) ) {
        s.init( config );
      }
    }
    if( oldServlets != null ) {
      for( PluginServlet s : oldServlets ) {
        if( !servlets.contains( s ) ) {
          s.destroy();
        }
      }
    }
  }

  void destroyServlets() {
    for( PluginServlet s : servlets ) {
      s.destroy();
    }
  }

  /*
   * Some requests cannot be handled by the standard servlet, such requests are handled by the default servlet.
   */
  PluginServlet selectServlet( PluginServlet servlet, String path, HttpServletRequest request ) {
    // For "/" the method and parameters decide between the standard servlet and the default
    // servlet; any other path except "/webaction." goes to the default servlet.
    if( "/".equals( path ) ) {
      // Some cases have to be handled by the default servlet
      String method = request.getMethod();
      switch( method ) {
        case "OPTIONS" :
        case "PROPFIND" :
          return defaultServlet;
        default :
          // The request will be handled by the standard servlet except if the request contains other than the global parameters
          @SuppressWarnings( "unchecked" )
          Enumeration<String> names = request.getParameterNames();
          while( names.hasMoreElements() ) {
            String name = names.nextElement();
            // A single parameter outside the global set is enough to route the request to the
            // default servlet.
            if( !globalParameterNames.contains( name ) ) {
              return defaultServlet;
            }
          }
      }
    } else if( path.startsWith( "/webaction." ) ) {
      // access of a webaction
      return servlet;
    }
    if( "/".equals( path ) ) {
      return servlet;
    }
    return defaultServlet;
  }

  /**
   * Longest-prefix match that only accepts a match ending at the end of the path or at a '/'
   * boundary; for example, spec "/api" matches "/api/x" but not "/apix". Falls back to
   * defaultServlet.
   */
  PluginServlet findServletByPath( String path ) {
    int[] trie = pathTrie;
    int pathLength = path.length();
    int index = 0;
    PluginServlet servlet = null;
    for( int pos = 0; pos < pathLength; pos++ ) {
      char c = path.charAt( pos );
      for( ;; ) {
        // The end of the node is reached with no entry for this char, so the last accepted match
        // stands.
        if( trie[index] == -1 ) {
          return servlet != null ? servlet : defaultServlet;
        }
        if( trie[index] == c ) {
          break;
        }
        index += 3;
      }
      // check if the last char is matching
      int servletIndex = trie[index + 2];
      if( servletIndex != 0 ) {
        if( pos == pathLength - 1 || c == '/' || path.charAt( pos + 1 ) == '/' ) {
          servlet = servlets.get( servletIndex - 1 ); // 0 is reserved
        }
      }
      index = trie[index + 1];
      // Next index 0 means the node has no children, because index 0 is the root and never a
      // child.
      if( index == 0 ) {
        break;
      }
    }
    return servlet != null ? servlet : defaultServlet;
  }

  boolean isDefaultServlet( @Nonnull PluginServlet servlet ) {
    return servlet == defaultServlet;
  }

  private static final HashSet<String> globalParameterNames = new HashSet<>( Arrays.asList( new String[]{
      "locale", "embedded", "method", "modulepath", "iconsize", "context", "application_context",
      "themetimestamp", "themecolors", "theme", "userid", "notificationgroupkey", "type" } ) );

  /**
   * Inserts the path specs from the last servlet to the first. When two servlets share a spec, the
   * one inserted later, which has the lower list index, replaces the other.
   */
  private int[] buildPathTrie() {
    // alloc trie size
    int pathCount = servlets.size();
    int charCount = 1;
    for( int i = pathCount; i > 0; i-- ) {
      charCount += servlets.get( i - 1 ).getPathSpec().length();
    }
    // build path trie, each entry has 3 values: the char, the index of the next node and the servlet index + 1
    int[] trie = new int[charCount * 3 * 2];
    trie[0] = -1; // the root node starts empty, -1 marks the end of a node
    // Slots 0 to 2 hold the root node's -1 terminator, so new entries start at slot 3.
    int count = 3;
    for( int i = pathCount; i > 0; i-- ) {
      String pathSpec = servlets.get( i - 1 ).getPathSpec();
      int length = pathSpec.length();
      int index = 0;
      for( int pos = 0; pos < length; pos++ ) {
        char c = pathSpec.charAt( pos );
        while( trie[index] != -1 && trie[index] != c ) {
          index += 3;
        }
        if( trie[index] != -1 ) {
          // check if the last char is matching
          if( pos == length - 1 ) {
            logDuplicatePath( trie[index + 2], i );
            trie[index + 2] = i; // save servlet index
          } else {
            int nextIndex = trie[index + 1];
            if( nextIndex == 0 ) {
              nextIndex = count;
              trie[index + 1] = count;
              trie[count] = -1;
              count += 3;
            }
            index = nextIndex;
          }
        } else {
          // insert the char at the end of the node and move the following entries
          System.arraycopy( trie, index, trie, index + 3, count - index );
          count += 3;
          for( int j = 1; j < count; j += 3 ) {
            if( trie[j] > index ) {
              trie[j] += 3;
            }
          }
          trie[index] = c;
          if( pos == length - 1 ) {
            logDuplicatePath( trie[index + 2], i );
            trie[index + 2] = i; // save servlet index
          } else {
            // append the remaining chars as a chain of nodes with a single entry
            trie[index + 1] = count;
            for( pos++; pos < length; pos++ ) {
              trie[count] = pathSpec.charAt( pos );
              if( pos == length - 1 ) {
                logDuplicatePath( trie[index + 2], i );
                trie[count + 2] = i; // save servlet index
              } else {
                // Each single-entry node is followed by its -1 terminator, so the next node starts
                // two entries (6 ints) later.
                trie[count + 1] = count + 6;
              }
              count += 3;
              trie[count] = -1;
              count += 3;
            }
          }
        }
      }
    }
    return trie;
  }

  private void logDuplicatePath( int oldIndex, int newIndex ) {
    // A slot value of 0 means no servlet had this path yet, so nothing is logged.
    if( oldIndex == 0 ) {
      return;
    }
    PluginServlet newServlet = servlets.get( newIndex - 1 );
    LogManager.getConfigLogger().warn( "Duplicate PluginServlet for path '" + newServlet.getPathSpec() + "' "
                                           + newServlet.getClass() + ", " + servlets.get( oldIndex - 1 ).getClass() );
  }
}
