package com.inet.persistence.spi;

import com.inet.annotations.InternalApi;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.EventLog;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper for the persistence implementation.
 */
@InternalApi
public abstract class PersistenceHelper
{

    /**
     * Logger for all persistence operations.
     */
    public static final Logger LOGGER = LogManager.getLogger( "Persistence" );

    private PersistenceHelper()
    {
        // private constructor
    }

    /**
     * Check if a path is valid.
     * 
     * @param path the path to check
     * @return the path normalized and formatted for use inside the persistence api
     * @throws IllegalArgumentException when the given name is not allowed
     */
    public static String checkName( String path ) throws IllegalArgumentException
    {
        // Backslashes are treated as separators, so "a\b" becomes "/a/b".
        Objects.requireNonNull( path );
        path = path.replace( '\\', '/' );
        final int len = path.length();
        char ch;
        for( int i = 0; i < len; i++ )
        {
            switch( (ch = path.charAt( i )) )
            {
                case '-':
                case '_':
                case ',':
                case '(':
                case ')':
                case '<':
                case '>':
                case ' ':
                    // ok
                    break;
                case '*':
                case '?':
                case ':':
                    throw new IllegalArgumentException( "Invalid persistence key: " + path );
                // A consecutive ".." is rejected, which blocks parent traversal; a single "."
                // passes.
                case '.':
                    if( (i > 0) && (path.charAt( i - 1 ) == '.' ) )
                    {
                        throw new IllegalArgumentException( "Invalid persistence key: " + path );
                    }
                    break;
                // Empty segments ("//") are rejected.
                case '/':
                    if( (i > 0) && (path.charAt( i - 1 ) == '/' ) )
                    {
                        throw new IllegalArgumentException( "Invalid persistence key: " + path );
                    }
                    break;
                default:
                    // Only ASCII letters and digits pass here; accented letters and control
                    // characters are rejected.
                    if( !((ch >= '0') && (ch <= '9') || ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z') )
                    {
                        // not allowed control and utf character
                        throw new IllegalArgumentException( "Invalid persistence key: " + path );
                    }
                    break;
            }
        }
        // Length above 1 keeps a lone "/" as the root path.
        if( (len > 1) && path.charAt( len - 1 ) == '/' )
        {
            // remove trailing "/"
            path = path.substring( 0, len - 1 );
        }
        // The result always starts with "/"; an empty name becomes "/".
        if( path.isEmpty() || path.charAt( 0 ) != '/' )
        {
            path = '/' + path;
        }
        return path;
    }

    /**
     * Append a child path to the parent path.
     * 
     * @param parentPath the parent path as unix path
     * @param childPath the child path
     * @return the childs absolute path
     */
    @Nonnull
    public static String resolve( @Nonnull String parentPath, @Nonnull String childPath )
    {
        // A child starting with "/" is absolute and replaces the parent.
        if( !childPath.startsWith( "/" ) )
        {
            childPath = parentPath.endsWith( "/" ) ? (parentPath + childPath) : (parentPath + '/' + childPath);
        }
        for( ;; )
        {
            // Each "/../" removes the segment before it: "/a/b/../c" becomes "/a/c". At index 0
            // nothing precedes it, so the loop stops.
            int index = childPath.indexOf( "/../" );
            if( index <= 0 )
            {
                break;
            }
            int m = childPath.lastIndexOf( '/', index - 1 );
            childPath = childPath.substring( 0, m + 1 ) + childPath.substring( index + 4, childPath.length() );
        }
        // A trailing "/.." removes the last segment: "/a/b/.." becomes "/a/". The result keeps its
        // trailing slash.
        if( childPath.endsWith( "/.." ) )
        {
            int index = childPath.length() - 3;
            if( index > 0 )
            {
                index = childPath.lastIndexOf( '/', index - 1 );
                return childPath.substring( 0, index + 1 );
            }
        }
        return childPath;
    }

    /**
     * Get the parent Path.
     * 
     * @param path an absolute path
     * @return the parent path or null
     */
    public static String getParentPath( @Nonnull String path )
    {
        // Searching from length-2 ignores a trailing "/". "/a/b" gives "/a", "/a" gives "/", and
        // "/" gives null.
        int index = path.lastIndexOf( '/', path.length() - 2 );
        if( index < 0 )
        {
            return null;
        }
        if( index == 0 )
        {
            return "/";
        }
        return path.substring( 0, index );
    }

    /**
     * Get the name for in absolute path
     * 
     * @param path an absolute path
     * @return the name of the path
     */
    public static String getName( @Nonnull String path )
    {
        return path.substring( path.lastIndexOf( '/' ) + 1 );
    }

    /**
     * Convert a user provided persistence search pattern to a regular expression.
     * 
     * @param pattern the users pattern
     * @return the pattern converted to a regular expression
     */
    public static String searchPatternToRegex( String pattern )
    {
        StringBuilder regex = new StringBuilder();
        // Literal runs are wrapped in \Q..\E so regex metacharacters in names match literally.
        regex.append( '^' ); // The regular expression must match to whole line, no substrings.
        boolean quotation = false;
        final int len = pattern.length();
        char next;
        for( int i = 0; i < len; i++ )
        {
            switch( (next = pattern.charAt( i )) )
            {
                case '*': // '*' is a sequence of any-char
                    if( quotation )
                    {
                        regex.append( "\\E" );
                        quotation = false; // end previous quotation
                    }
                    regex.append( ".*" ); // append regular expression that means: any-char zero or more times
                    break;
                case '?': // '?' is a wildcard of one any-char
                    if( quotation )
                    {
                        regex.append( "\\E" );
                        quotation = false; // end previous quotation
                    }
                    int count = 1;
                    // A run of '?' becomes one quantifier; "???" becomes ".{3}".
                    while( i + 1 < len && pattern.charAt( i + 1 ) == '?' )
                    {
                        count++;
                        i++;
                    }

                    regex.append( ".{" ); // append regular expression that means: any-char multiple of one
                    regex.append( count );
                    regex.append( '}' );
                    break;
                case '[':
                    if( quotation )
                    {
                        regex.append( "\\E" );
                        quotation = false; // end previous quotation
                    }
                    regex.append( next );
                    // A bracket class is copied unquoted up to ']'; a missing ']' throws
                    // StringIndexOutOfBoundsException.
                    do
                    {
                        i++;
                        next = pattern.charAt( i );
                        regex.append( next );
                    }
                    while( next != ']' );
                    break;
                default:
                    // check if quotation must be started
                    if( !quotation )
                    {
                        // the char is no special char, append to quoted section
                        regex.append( "\\Q" );
                        quotation = true;
                    }
                    regex.append( next );
                    break;
            }
        }
        if( quotation )
        {
            regex.append( "\\E" );
            quotation = false; // end previous quotation
        }
        return regex.toString();
    }

    /**
     * Write an event data item as CSV line in the format: <br>
     * date,account id, account name,event,message,data\n
     * 
     * @param builder the string builder
     * @param data the event data item
     */
    public static void appendTo( StringBuilder builder, EventLog.EventData data )
    {
        DateTimeFormatter.ISO_INSTANT.formatTo( Instant.ofEpochMilli( data.getTimeMillis() ), builder );
        builder.append( ',' ); // append separation character
        // Without an account, both the id and name columns stay empty, so the column count is
        // unchanged.
        if( data.getAccount() == null )
        {
            // no account information
            builder.append( ',' );
        }
        else
        {
            appendQuotedString( builder, data.getAccount().getID().toString() ); // append account id
            builder.append( ',' );
            appendQuotedString( builder, data.getAccount().getDisplayName() );
        }
        builder.append( ',' );
        appendQuotedString( builder, data.getEvent() );
        builder.append( ',' );
        appendQuotedString( builder, data.getMessage() );
        builder.append( ',' );
        appendQuotedString( builder, data.getData() );
        Object[] extraColumns = data.getExtraColumns();
        if( extraColumns != null )
        {
            for( Object object : extraColumns )
            {
                builder.append( ',' );
                // A null extra value leaves an empty field; numbers are written unquoted.
                if( object != null )
                {
                    if( object instanceof Number )
                    {
                        builder.append( object );
                    }
                    else
                    {
                        appendQuotedString( builder, object.toString() );
                    }
                }
            }
        }
        builder.append( '\n' );
    }

    /**
     * Append string to output using quotes for csv usage.
     * 
     * @param builder the builder to modify
     * @param string the string
     */
    public static void appendQuotedString( @Nonnull StringBuilder builder, @Nullable String string )
    {
        // A null string writes nothing, giving an empty field, which is distinct from "" (a pair
        // of quotes).
        if( string == null )
        {
            return;
        }
        builder.append( '"' );
        for( int i = 0; i < string.length(); i++ )
        {
            char ch = string.charAt( i );
            if( ch == '"' )
            {
                // duplicate quotes
                builder.append( '"' );
            }
            builder.append( ch );
        }
        builder.append( '"' );
    }

    /**
     * Split a CVS line like in the format: <br>
     * date,account id, account name,event,message,data<br>
     * extra columns can occur as last columns.
     * 
     * @param line the cvs line
     * @param columns the target data items
     * @return true on success
     */
    public static boolean parseEventLine( @Nullable String line, @Nonnull String[] columns )
    {
        boolean quotation = false;
        int next = 0;
        if( StringFunctions.isEmpty( line ) )
        {
            return false;
        }
        final int length = line.length();
        StringBuilder word = new StringBuilder();
        for( int i = 0; i < length; i++ )
        {
            char ch = line.charAt( i );
            switch( ch )
            {
                case '"':
                    if( quotation )
                    {
                        if( i + 1 < length && line.charAt( i + 1 ) == '"' )
                        {
                            i++; // escaped quote, skip the duplicate
                            word.append( ch );
                        }
                        else
                        {
                            quotation = false;
                        }
                    }
                    else
                    {
                        quotation = true;
                        // An opening quote discards text read before it in the same field.
                        word.setLength( 0 );
                    }
                    break;
                case ',':
                    if( quotation )
                    {
                        // in a quotation the comma must be added
                        word.append( ch );
                    }
                    else
                    {
                        // end of word
                        columns[next++] = word.toString();
                        // Columns beyond the array size are ignored, not reported as an error.
                        if( next == columns.length )
                        {
                            // do not parse more columns
                            return true;
                        }
                        word.setLength( 0 );
                    }
                    break;
                default:
                    word.append( ch );
                    break;
            }
        }
        // add last word
        columns[next++] = word.toString();
        // Missing trailing columns are filled with "" so callers never see null.
        while( next < columns.length )
        {
            // in this case not all colums have data
            columns[next++] = "";
        }
        return true;
    }
}
